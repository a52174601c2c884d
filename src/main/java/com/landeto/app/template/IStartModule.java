package com.landeto.app.template;

/**
 * Start-up hook of a white-label build; the default build adds nothing to the start.
 */
public interface IStartModule {
}
