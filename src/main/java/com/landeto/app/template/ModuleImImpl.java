package com.landeto.app.template;

/**
 * IM hook of a white-label build; the default build adds nothing to the contact status.
 */
public class ModuleImImpl {
}
