/*
 * Gives callers one shared factory for the message, contact, country, GSM call, log, rate, social
 * post and missed-call services. Each getter is abstract, so ServiceFactoryImpl decides how each
 * service is built and whether it is reused.
 */
package com.landeto.app.service;

import com.landeto.app.service.interfaces.IContactsContentService;
import com.landeto.app.service.interfaces.ICountryService;
import com.landeto.app.service.interfaces.IGsmCallService;
import com.landeto.app.service.interfaces.ILogContentService;
import com.landeto.app.service.interfaces.IMessageContentService;
import com.landeto.app.service.interfaces.IMessageService;
import com.landeto.app.service.interfaces.IMissedCallService;
import com.landeto.app.service.interfaces.IRateService;
import com.landeto.app.service.interfaces.ITwitterFacebookPostService;

/**
 * Hands out the app's services; getInstance builds the one ServiceFactoryImpl on first use.
 */
public abstract class ServiceFactory {

	/**
	 * Null until the first getInstance call. After that it keeps the same factory for the life of
	 * the process, because nothing here resets it.
	 */
	private static ServiceFactory instance;

	/**
	 * Synchronized so that two threads calling at once on first use cannot each build their own
	 * ServiceFactoryImpl and end up holding different factories.
	 */
	public static synchronized ServiceFactory getInstance() {
		if (instance == null) {
			instance = new ServiceFactoryImpl();
		}
		return instance;
	}

	public abstract IMessageService getMessageService();

	public abstract IContactsContentService getContactsContentService();

	public abstract IMessageContentService getMessageContentService();

	public abstract ICountryService getCountryService();

	public abstract IGsmCallService getGsmCallService();

	public abstract ILogContentService getLogContentService();

	public abstract IRateService getRateService();

	public abstract ITwitterFacebookPostService getTwitterFacebookPostService();

	public abstract IMissedCallService getMissedCallService();
}
