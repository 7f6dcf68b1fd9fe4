/*
 * Process-wide singleton that forwards IVR lookups to a retrieval implementation and adds
 * per-channel yes/no checks on top. The instance and its retrieval object are created on the first
 * getInstance call. Each check fetches the profile afresh, and nothing is cached here.
 */
package com.syratec.ivr;

import com.syratec.ivr.impl.IvrProfileRetrievalImpl;
import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;

public final class IvrProfileManager {
	private static LoggerI LOGGER = Log4jImp.getInstance();
	/**
	 * Set once by the private constructor and then only read.
	 */
	IIvrProfileRetrieval ivrProfileImpl;

	private IvrProfileManager() {
		LOGGER.debug("%s - Initializing SCC IvrProfileManager...", Thread.currentThread().getName());
		ivrProfileImpl = new IvrProfileRetrievalImpl();
	}

	/**
	 * The holder class is initialized on first access to INSTANCE, and JVM class initialization
	 * runs once, so concurrent first callers get the same instance.
	 */
	private static class SingletonHolder {
		public static final IvrProfileManager INSTANCE = new IvrProfileManager();
	}

	public static IvrProfileManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public IvrSetting4Tenant getIvrSetting4Tenant(Long tenantId) {
		return ivrProfileImpl.getIvrSetting4Tenant(tenantId);
	}

	public IvrProfile getIvrProfile(Long tenantId, Long profileId) {
		return ivrProfileImpl.getIvrProfile(tenantId, profileId);
	}
	
	
	public boolean isIvrProfileEnabled4Chat(Long tenantId, Long profileId)
	{
		IvrProfile ivrProfile = this.getIvrProfile(tenantId, profileId);
		
		// A null profile (no connection, or no tenant setting) counts as disabled; the flag read
		// here is already ANDed with the tenant switch by the implementation.
		return ivrProfile != null && ivrProfile.isUseIvr4Chat();
	}
	
	public boolean isIvrProfileEnabled4Email(Long tenantId, Long profileId)
	{
		IvrProfile ivrProfile = this.getIvrProfile(tenantId, profileId);
		
		return ivrProfile != null && ivrProfile.isUseIvr4Email();
	}
}
