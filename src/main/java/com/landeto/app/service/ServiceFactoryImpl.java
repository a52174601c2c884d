/*
 * Builds the app's service objects once, in the constructor, and hands out those same instances
 * from each getter. The network services share one PhoenixHttpApi, while the content services take
 * no HTTP client; MessageService reaches back through ServiceFactory.getInstance() at call time
 * for the contacts and message content services.
 */
package com.landeto.app.service;

import com.landeto.app.http.IHttpApi;
import com.landeto.app.http.PhoenixHttpApi;
import com.landeto.app.service.interfaces.IContactsContentService;
import com.landeto.app.service.interfaces.ICountryService;
import com.landeto.app.service.interfaces.IGsmCallService;
import com.landeto.app.service.interfaces.ILogContentService;
import com.landeto.app.service.interfaces.IMessageContentService;
import com.landeto.app.service.interfaces.IMessageService;
import com.landeto.app.service.interfaces.IMissedCallService;
import com.landeto.app.service.interfaces.IRateService;
import com.landeto.app.service.interfaces.ISignUpService;
import com.landeto.app.service.interfaces.ITwitterFacebookPostService;
import com.landeto.app.service.interfaces.IVerificationService;

public class ServiceFactoryImpl extends ServiceFactory {
		private ISignUpService signUpService;	
		private IVerificationService verificationService;
		private IMessageService messageService;
		private IContactsContentService contactsContentService;		
		private IMessageContentService messageContentService;
		private ICountryService countryService;
		private IGsmCallService gsmCallService;
		private ILogContentService logContentService;
		private IHttpApi httpApi;
		private IRateService rateService;
		private IMissedCallService missedCallService;
		private ITwitterFacebookPostService twitterFacebookPostService;
		
		/**
		 * contactsContentService must be set before messageContentService, which takes it as an
		 * argument; in the other order null would be passed.
		 */
		public ServiceFactoryImpl(){
			// This one HTTP client serves the message, country, GSM call, rate, missed call and
			// posting services.
			httpApi = new PhoenixHttpApi();
			messageService = new MessageService(httpApi);
			contactsContentService = new ContactsContentService();			
			messageContentService = new MessageContentService(contactsContentService);
			countryService = new CountryService(httpApi);
			gsmCallService = new GsmCallService(httpApi);
			logContentService = new LogContentService();
			rateService = new RateService(httpApi);
			missedCallService = new MissedCallService(httpApi);
			twitterFacebookPostService = new TwitterFacebookPostService(httpApi);
		}

		/**
		 * The getters create nothing and take no lock; they return the fields fixed by the
		 * constructor.
		 */
		@Override
		public IMessageService getMessageService() {			
			return messageService;
		}

		@Override
		public IContactsContentService getContactsContentService() {
			return contactsContentService;
		}

		@Override
		public IMessageContentService getMessageContentService() {
			return messageContentService;
		}
		
		public ICountryService getCountryService(){
			return countryService;
		}

		@Override
		public IGsmCallService getGsmCallService() {		
			return gsmCallService;
		}

		@Override
		public ILogContentService getLogContentService() {
			return logContentService;
		}

		@Override
		public IRateService getRateService() {
			return rateService;
		}

		@Override
		public ITwitterFacebookPostService getTwitterFacebookPostService() {
			return twitterFacebookPostService;
		}

		@Override
		public IMissedCallService getMissedCallService() {
			return missedCallService;
		}
}
