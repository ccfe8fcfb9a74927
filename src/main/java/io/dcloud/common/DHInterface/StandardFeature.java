package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A feature of the web runtime. The host hands in its manager and the class names of the modules
 * configured for the feature by one call of init, then calls onStart.
 */
public class StandardFeature extends BaseFeature implements IReflectAble {
	protected AbsMgr mFeatureMgr;
	private String[] mModuleClassNames;
	private ArrayList<BaseFeature.BaseModule> mModules;

	/**
	 * Called once by the host before onStart.
	 * @param mgr the host's manager
	 * @param moduleClassNames the classes of the modules configured for this feature, may be null
	 */
	public void init(AbsMgr mgr, String[] moduleClassNames) {
		mFeatureMgr = mgr;
		mModuleClassNames = moduleClassNames;
	}

	/**
	 * Called by the host when the feature starts; subclasses do their start work here.
	 */
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
	}

	/**
	 * The configured modules, created on the first call (a class that cannot be created is left
	 * out); later calls give the same list.
	 */
	public synchronized ArrayList<BaseFeature.BaseModule> loadModules() {
		if (mModules == null) {
			mModules = new ArrayList<BaseFeature.BaseModule>();
			if (mModuleClassNames != null) {
				for (String name : mModuleClassNames) {
					try {
						Object module = Class.forName(name).newInstance();
						if (module instanceof BaseFeature.BaseModule) {
							mModules.add((BaseFeature.BaseModule) module);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return mModules;
	}
}
