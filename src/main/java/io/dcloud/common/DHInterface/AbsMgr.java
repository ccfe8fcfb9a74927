package io.dcloud.common.DHInterface;

/**
 * The host's manager: routes an event to the manager of the given type and gives back its answer.
 */
public abstract class AbsMgr implements IMgr {
	public abstract Object processEvent(IMgr.MgrType mgrType, int event, Object args);
}
