/*
 * Exposes reverse-route objects for the identify and statistics messenger jobs in three groups:
 * the top-level fields, the javascript nested class and the ref nested class. Each group holds one
 * instance per job from its matching package. All fields are static finals created when the
 * enclosing class is initialised, so callers reference them directly without constructing
 * anything.
 */
package com.talnolio.ls.jobs;

public class routes {
	
	
	public static final com.talnolio.ls.jobs.ReverseIdentifyEventMessengerJob IdentifyEventMessengerJob = new com.talnolio.ls.jobs.ReverseIdentifyEventMessengerJob();


	
	
	public static final com.talnolio.ls.jobs.ReverseStatisticsEventMessengerJob StatisticsEventMessengerJob = new com.talnolio.ls.jobs.ReverseStatisticsEventMessengerJob();


	
	
	/**
	 * Same two jobs, taken from the javascript package variants.
	 */
	public static class javascript {
		
		
		public static final com.talnolio.ls.jobs.javascript.ReverseIdentifyEventMessengerJob IdentifyEventMessengerJob = new com.talnolio.ls.jobs.javascript.ReverseIdentifyEventMessengerJob();


		
		
		public static final com.talnolio.ls.jobs.javascript.ReverseStatisticsEventMessengerJob StatisticsEventMessengerJob = new com.talnolio.ls.jobs.javascript.ReverseStatisticsEventMessengerJob();


		
		
  	}

	
	
	/**
	 * Same two jobs, taken from the ref package variants.
	 */
	public static class ref {
		
		
		public static final com.talnolio.ls.jobs.ref.ReverseIdentifyEventMessengerJob IdentifyEventMessengerJob = new com.talnolio.ls.jobs.ref.ReverseIdentifyEventMessengerJob();


		
		
		public static final com.talnolio.ls.jobs.ref.ReverseStatisticsEventMessengerJob StatisticsEventMessengerJob = new com.talnolio.ls.jobs.ref.ReverseStatisticsEventMessengerJob();


		
		
  	}

	
	
}
