package io.dcloud.appstream;

/**
 * StreamApp_SortMap 中的一个应用
 */
public class AppInfoNode
{
	/** 0 未安装 */
	public int nInstallState = 0;
}
