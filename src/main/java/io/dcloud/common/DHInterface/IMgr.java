package io.dcloud.common.DHInterface;

/**
 * The web runtime's managers, addressed by type through AbsMgr.processEvent.
 */
public interface IMgr {
	enum MgrType {
		AppMgr
	}
}
