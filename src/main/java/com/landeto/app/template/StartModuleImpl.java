package com.landeto.app.template;

/**
 * The default build's start module: nothing extra to start.
 */
public class StartModuleImpl implements IStartModule {
}
