/*
 * Gathers the constants and plain data holders shared across the app. They cover protocol magic
 * values, request and response codes for a local server, ports, file names, preference keys, and
 * bit flags for filter, image and free-option settings. There are also record classes for apps,
 * triggers, tasks and system settings. The holders have package-private fields, and their only
 * methods are AngelaApp's two constructors and toString, plus AdvCfg.toString. dataversion is the
 * one static field that can be reassigned; every other field here is a final constant.
 */
package com.weldavia.android;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

public class AngelaDefine {
	public static final int ENGLISH_VERSION = 0;
	/**
	 * The current, old and OEM magic values are three unrelated constants, so a check against one
	 * does not match data carrying another.
	 */
	public static final int ANGELA_NET_MAGIC = 0x55aa5aa5;
	public static final int ANGELA_NET_MAGIC_OLD = 0xaa5555aa;
	public static final int ANGELA_NET_MAGIC_OEM = 0xa55a55aa;
	public static final int SRVPORT = 33151;
	/**
	 * Request codes fall into three groups: the decimal control requests, the DB requests that all
	 * carry the 0x80000000 bit, and the info requests that carry 0x40000000. Code can tell the
	 * groups apart by testing those high bits.
	 */
	public static final int ClientReq_HeartBeat 					= 0;
	public static final int ClientReq_Reinstall 					= 536870913;
	public static final int ClientReq_Restart_Filter 				= 536870914;
	public static final int ClientReq_Restart_Server 				= 536870915;
	public static final int ClientReq_Apply_App_Filter_Rule 		= 536870916;
	public static final int ClientReq_Apply_App_PM_Rule 			= 536870917;    //包管理修改规则
	public static final int ClientReq_Stop_Server 					= 536870918;
	public static final int ClientReq_Restore_Database 				= 536870919;
	public static final int ClientReq_Save_Database 				= 536870920;
	public static final int ClientReq_Check_IsOutBootImage 			= 536870921;	//检测是否是我们发出的开机画面
	/**
	 * As Java ints these DB codes are negative because their top bit is set; for example,
	 * ClientReq_DB_Query is -2147483647. Compare them with equality, not with ordering.
	 */
	public static final int ClientReq_DB_Query 						= 0x80000001;
	public static final int ClientReq_DB_Update 					= 0x80000002;
	public static final int ClientReq_DB_Insert 					= 0x80000004;
	public static final int ClientReq_DB_Delete 					= 0x80000003;
	public static final int ClientReq_DB_Reinstall 					= 0x80000005;
	public static final int ClientReq_Info_Signal 					= 0x40000001;
	public static final int ClientReq_Info_SysSetting_Changed 		= 0x40000002;
	public static final int ClientReq_Uninstall_Protect_Enable 		= 536870928;
	public static final int ClientReq_Uninstall_Protect_Disable 	= 536870929;
	public static final int ClientReq_Enable_Package 				= 536870930;
	public static final int ClientReq_Disable_Package 				= 536870931;
	public static final int ClientReq_Enable_AppWatcher 			= 536870932;
	public static final int ClientReq_Disable_AppWatcher 			= 536870933;
	public static final int ClientReq_Uninstall_Protect_Disable2 	= 536870934; // 与启用相同，只是通知服务器不标记正在升级
	public static final int ClientReq_Stop_Server_OEM 				= 536870935; // 专门给OEM的停止服务
	public static final int ClientReq_Save_Database_OEM				= 536870936; // 专门给OEM的保存数据库
	
		
	
	/**
	 * Every error code is negative and every success code positive, so the sign of a server reply
	 * separates the two. ServerRes_Error, at -10000, sits outside the -1000 to -1007 block of
	 * specific errors.
	 */
	public static final int ServerRes_Error = -10000;
	public static final int ServerRes_Error_DB_Busy = -1000 ;
	public static final int ServerRes_Error_DB_Data_Changed = -1001;
	public static final int ServerRes_Error_Magic = -1002;
	public static final int ServerRes_Error_DataLen = -1003;
	public static final int ServerRes_Error_Net_ReadData = -1004;
	public static final int ServerRes_Error_Psw = -1005;
	public static final int ServerRes_Error_Reinstall = -1006;
	public static final int ServerRes_Error_NoEnoughFreeSpace = -1007;
	/**
	 * Success codes run from 1 to 6 with no gaps; ServerRes_OK shares the value 1 with OK below.
	 */
	public static final int ServerRes_OK = 1;
	public static final int ServerRes_OK_DB_Modify = 2;
	public static final int ServerRes_OK_DB_Query = 3;
	public static final int ServerRes_DB_Query_Accomplished = 4;
	public static final int ServerRes_OK_IsOurBootImage = 5;
	public static final int ServerRes_OK_NotOurBootImage = 6;
	
	public static final int DEBUG_LEVEL = 1;   //1为Release版本
	public static final int STRLEN_PSW = 32;
	public static final int OEM_PHONE = 0;  //为1则是OEM合作的手机
	public static final String ANGELA_UNINSTALL_BASH = "angela_uninstall.sh"; 
	public static final String ANGELA_INSTALL_BASH = "angela_install.sh"; 
	
	
	/**
	 * These three are mode values from 0 to 2, not flags. The flags that follow occupy single
	 * higher bits that never overlap the modes, so a mode and any flags can be combined with OR
	 * and split apart with masks. For example, FilterSetting_HTTP | FilterSetting_DISABLE_IMG is
	 * 0x0081.
	 */
	public static final int FilterSetting_NONE = 0;
	public static final int FilterSetting_HTTP = 1;
	public static final int FilterSetting_AllPort = 2;
	
	public static final int FilterSetting_DISABLE_IMG		   = 0x0080;
	public static final int FilterSetting_DISALBE_NET		   = 0x0800;
	public static final int FilterSetting_FIXED_MASK		   = 0x8000;
	
	
	public static final String BAD_WORD_FILE_NAME = "badword.txt";
	public static final String BAD_WORD_FILE_NAME_ENCRYPT = "badword.dat";
	public static final String BAD_WORD_FILE_NAME_UTF8 = "badword-utf8.txt";
	public static final String BAD_WORD_FILE_NAME_UTF8_ENCRYPT = "badword-utf8.dat";
	public static final String BAD_DOMAIN_FILE_NAME = "userurlrules.txt";
	public static final String GOOD_DOMAIN_FILE_NAME = "gooddomain.txt";
	public static final String BAD_HTTPS_DOMAIN_FILE_NAME = "badhttpsdomain.txt";
	public static final String CUTRULES_FILE_NAME = "cutrules.txt";
	public static final String USER_BAD_WORD_FILE_NAME = "userbadwords.txt";  //用户定义的黑名单
	public static final String USER_BAD_WORD_FILE_NAME_UTF8 = "userbadwords-utf8.txt";  //用户定义的黑名单
	public static final String APP_CONFIG = "appcfg.txt";  //每个应用的配置
	public static final String CONFIG_FILE_NAME  = "config.bin";  //配置文件
	// 单个进程的的设置
	public static final int AppNetSetting_Default  			= 0 ;   //0为默认，即什么都不设置
	public static final int AppNetSetting_Block  			= 1 ;   //1为全部禁网
	public static final int AppNetSetting_Block_Celluar  	= 2 ;   //2为2G/3G/4G禁网
	public static final int AppNetSetting_Dont_Block  		= 3 ;   //不禁网
	
	public static final int AppImgSetting_Default  			= 0 ;   //0为默认，即什么都不设置
	public static final int AppImgSetting_Block_Celluar  	= 1 ;
	public static final int AppImgSetting_Block_All  		= 2 ;
	public static final int AppImgSetting_Dont_Block  		= 3 ;
		
	/**
	 * Values 1 and 2 here equal FilterSetting_HTTP and FilterSetting_AllPort; 3 and 4 go beyond
	 * the filter modes.
	 */
	public static final int NewAppSetting_None  			= 0 ;   //0为默认，即什么都不设置
	public static final int NewAppSetting_FilterHttp		= 1 ;   //1为拷正常掩码，即过滤http端口
	public static final int NewAppSetting_FilterAllPort		= 2 ;   //2为拷遍历所有端口
	public static final int NewAppSetting_DisableNet 		= 3 ;
	public static final int NewAppSetting_DisablePkg 		= 4 ;
	
	/**
	 * Each option is its own power of two, so any mix fits in one int. With all seven set the
	 * value is 127, and testing one option means masking with its constant.
	 */
	public static final int FreeOption_QQTroupFIle = 1 ;   // QQ群文件
	public static final int FreeOption_BlockWeixinVideo = 2 ;  //微信视频短视频
	public static final int FreeOption_BlockWeixinTools = 4 ;  //微信小助手广告
	public static final int FreeOption_BlockQQWeb = 8 ;  //QQ广告
	public static final int FreeOption_BlockYidianzixun = 16 ;  //一点资讯
	public static final int FreeOption_BlockImageZzdSmCn = 32 ;  //小众软件图片
	public static final int FreeOption_UserRedirectUrl = 64 ;  //用户url黑名单跳转设置
	
	/**
	 * Six consecutive ports, 20158 through 20163. PORT_DEFAULT has the same value as
	 * UDP_SERVER_PORT.
	 */
	public static final int PORT_DEFAULT = 20158;
	public static final int PORT_DEFAULT_NOIMG = 20160;
	public static final int PORT_DEFAULT_WEBCACHE = 20159;
	public static final int PORT_DEFAULT_WEBCACHE_NOIMG = 20161;
	public static final int PORT_DEFAULT_NOIMG_NOFILTER = 20162;
	public static final int PORT_DEFAULT_WEBCACHE_NOIMG_NOFILTER = 20163;
	
	
	
	//命令的返回结果
	public static final int OK = 1;
	/**
	 * Error and Socket_Error are both -1, so a result of -1 alone cannot say which happened. The
	 * timeout, IO and root codes from -8001 to -8003 are distinct from both.
	 */
	public static final int Error = -1;	
	public static final int Socket_Error = -1; 
	public static final int Error_TimeOUT = -8001; 
	public static final int Error_IoExcetion = -8002; 
	public static final int Error_RootPermisstionExcetion = -8003; 
	
	public static final int TCP_TIMEOUT = 5000; //TCP超时设置 
	
	public static final String SERVER_IP = "127.0.0.1";
	public static final int VPN_INTERFACE_MTU = 1500;   
	public static final String VPN_INTERFACE_NETMASK = "255.255.255.0";
	
	/**
	 * Changing any of these key strings makes a value already stored under the old key unreachable
	 * through the constant.
	 */
	public static final String PREFS_NAME_HINT_TABLE_EDIT  = "AngleaTableEditHelpHint";
	public static final String PREFS_NAME_HINT_DONT_SHOW_TABLE_EDIT  = "DontHintTableEditHelp";
	public static final String PREFS_NAME_HINT_DONT_SHOW_REBOOT  = "DontHintReboot";
	
	
	public static final String PREFS_SHOW_WELCOME  = "ShowWelcome";
	public static final String PREFS_HIDE_FLOAT_BUTTON  = "HideFloatButton"; //是否显示浮游按钮
	public static final String PREFS_ROOT_ABLE  = "RootAble";
	public static final String PREFS_ROOT_DONTASK  = "DontAskRoot";
	public static final String PREFS_AllowQSBrowserOnly  = "AllowQSBrowserOnly";
	public static final String PREFS_HideNewApp  = "HideNewApp"; //锁屏后隐藏新应用 
	public static final String PREFS_GIVEUP_ROOT  = "GiveUpRoot";
	public static final String PREFS_AUTO_BOOT_TIMES  = "AutoBootTimes"; //自启动次数
	public static final String PREFS_LockTimeEnd  = "LockTimeEnd";
	public static final String PREFS_FirstTimeLock  = "FirstTimeLock";
	public static final String PREFS_RETRY_ROOT_TIMES  = "RetryRootTimes";
	public static final String PREFS_ENABLE_LOG  = "EnableLog";
	public static final String PREFS_WindowsWatcher  = "WindowsWatcher";
	public static final String PREFS_WindowsWatcherSensitive  = "WindowsWatcherSensitive";   //windowwatcher 高敏感度
	public static final String PREFS_ENABLE_VPN  = "EnableVpn";
	public static final String PREFS_NotificationWatcher  = "NotificationWatcher";
	public static final String PREFS_DONT_SHOW_NOTIFY  = "DontShowNotify";
	
	public static final String PREFS_UninstallProtect  = "UninstallProtect";
	public static final String PREFS_BlockWeiXinTools = "BlockWeiXinTools";   //屏蔽微信小助手广告文章
	public static final String PREFS_BlockQQWeb  = "BlockQQWeb";   //屏蔽QQWeb广告文章
	public static final String PREFS_AppList  = "AppList";
	public static final String PREFS_UNSAVED_MODIFICATION  = "UnsavedModification";
	
	
	public static final String PREFS_CHECK_UPDATE = "AutoUpdate"; //升级参数
	
	public static final String PREFS_showNeedSetWhiteListTimes = "showNeedSetWhiteListTimes";
	
	
	/**
	 * One bit per network type, so a single int can cover several; for example, WIFI together with
	 * 3G is 0x5.
	 */
	public static final int NOIMG_SETTING_WIFI = 0x00001;
	public static final int NOIMG_SETTING_2G = 0x00002;
	public static final int NOIMG_SETTING_3G = 0x00004;
	public static final int NOIMG_SETTING_4G = 0x00008;
	
	/**
	 * The filter levels 0 to 2 occupy the low bits and DISABLE_PKG is a separate bit at 0x100. For
	 * example, HARD with a disabled package is 0x102, and masking with 0xFF recovers the level.
	 */
	public static final int PREF_APP_SETTING_FILTER_NONE= 0x0;
	public static final int PREF_APP_SETTING_FILTER_NORMAL= 0x1;
	public static final int PREF_APP_SETTING_FILTER_HARD= 0x2;
	public static final int PREF_APP_SETTING_DISABLE_PKG= 0x100;
	
	/**
	 * A per-app record. It holds database id and uid, the per-app wifi, cellular, image, package
	 * and filter switches, and UI state such as the icon cache, label and filter button. The names
	 * array is what toString joins.
	 */
	public static final class AngelaApp
	{
		int id;     // 数据库id
		int uid;    // 应用的uid
		int disableWifi = 0;		
		int disableCelluar = 0;	
		int disableImage = 0;		
		int disablePkg = 0;		
		int filterSetting = 1;   //0为什么都不设置，1为过滤http， 2为默认不过滤
		
		
		String tags = "";
		String state = "";
		String pkgname;
		
		/**
		 * This default filters HTTP, while the three-argument constructor takes the setting given.
		 * names stays null here, so toString() must not be called on an object built this way
		 * until names is set.
		 */
		public AngelaApp()
		{
			disableWifi = 0;		
			disableCelluar = 0;		
			disableImage = 0;		
			disablePkg = 0;		
			filterSetting = FilterSetting_HTTP;   //0为什么都不设置，1为过滤http， 2为默认不过滤
			tags = "";
			state = "";
		}
		
		/**
		 * names starts with exactly one element. Because toString caches its result, entries added
		 * to names after the first toString call do not show up.
		 */
		public AngelaApp(int uid, String name, int filterSetting)
		{
			this.uid = uid;
			names = new String[1];  //长度为1的数组
			names[0] = name;     //一开始只有一个字符串的时候，就保存在数组里面
			disableWifi = 0;		
			disableCelluar = 0;		
			disableImage = 0;		
			disablePkg = 0;	
			this.filterSetting = filterSetting;  //0为什么都不设置，1为过滤http， 2为默认不过滤
			tags = "";
			state = "";
		}
		
		
		
		
		ApplicationInfo appinfo;
		ImageButton box_filter;
		
		
		String applabel;
		boolean icon_loaded;
		Drawable cached_icon;
		
		
		boolean firstseem;  //第一次看到
		
		String[] names;
		String tostr;
		
		/**
		 * On first call it joins names with a comma and space and stores the result in tostr; for
		 * example, {"a","b"} gives "a, b" and an empty array gives "". Every later call returns
		 * the cached string unchanged.
		 */
		public String toString()
		{
			if(tostr == null)
			{
				StringBuilder sb = new StringBuilder();
				for(int i=0; i<names.length; i++)
				{
					if(i != 0)
						sb.append(", ");
					sb.append(names[i]);	
				}
				tostr = sb.toString();
			}
			return tostr;
		}
	}
	

	/**
	 * The trigger, task and app-task classes are field-only records. Their flag-like fields are
	 * ints rather than booleans, so they are tested against zero.
	 */
	public static final class TimeTrigger {
		int id;
		String name;
		int usetime; //bool;
		String starttime;
		String endtime;
		int interval;
		int usewday; //bool;
		int wday;
		int usemday;
		int mday;
		int usedate;
		String startdate;
		String enddate;
		int repeattimes;
		String groups;
	};
	public static final class AppTrigger {
		int id; //primary key;
		String pkgname; //unique
		String action;  //install, uninsall, start, stop, iniconize, background
		int interval;
		int timeoffset;
		int repeattimes;
		String groups;
	};
	public static final class SysEventTrigger {
		int id; 
		String name; //unique
		String event;
		int interval;  //milli second
		int timeoffset;  //milli second
		int repeattimes;
		String groups;
	};
	public static final class Task {
		int id; 
		String name;  //unique
		String describe;
		int state;  //0 block, 1 run
		String syscmd;
		String usercmd;
		String groups;
	};
	/**
	 * Ties one app to one task through one trigger: triggertype says whether triggerid refers to a
	 * time, app or system-event trigger.
	 */
	public static final class AppTask {
		int id; 
		int appinfoid; //unique
		String appname; //unique
		String pkgname; //unique
		int triggertype; //0=time, 1=app, 2=systemevent
		int triggerid;
		int taskid;
		String groups;
	};
	/**
	 * toString returns desc, so anything that renders this object through toString shows the
	 * description; name and checked stay hidden.
	 */
	public static final class AdvCfg {
		String name = "unnamed";
		boolean checked = false;   //与服务器有关,和UI无关
		
		String desc = "none";           //UI
		
		@Override
		public String toString() {
	        return desc;
		}
	}
	
	/**
	 * The response header is 16 bytes, 4 more than the 12-byte request header. UDP_DATA_SIZE, 500,
	 * is a separate payload size.
	 */
	public final static int udpReqHeaderLen = 12;  //请求头长度
	public final static int udpResponseLen = 16;  //响应头长度
	public final static int udpZeroPadLen = 4; // 对齐用的四个字节
	
	public final static String STR_DEFAULT_GROUP_NAME = "default";
	public final static String STR_DEFAULT_USER_NAME = "admin";
	public final static int UDP_DATA_SIZE = 500;
	public final static int UDP_SERVER_PORT = 20158;
	/**
	 * The only static field here that is not final. Any code can reassign it, and every reader
	 * sees the one shared value.
	 */
	public static int dataversion = 0;
	/**
	 * Every switch is an int rather than a boolean. freeOptions holds a bit set that the
	 * FreeOption powers of two fit into without collisions.
	 */
	public static final class SysSetting
	{
		int usePsw; //bool;
		String psw;
		String username; //admin, 默认值
		int uninstallProtect;  //bool
		String gateway;
		int useUserBadUrl;//bool;;
		int useSysBadUrl;//bool;;
		int useGoodDomain;//bool;;
		int useUserBadWord;//bool;;
		int useSysBadWord;//bool;;
		int useAdblock;
		int useMalware;
		int useBadHttpsDomain;
		
		
		int hideAppIcon;  //是否隐藏应用图标
		int useAppSetting;//  0 disable, if enable should get this info from setting talbe of every app
		
		int newappsetting;   //0为什么都不设置，1为过滤端口， 2为默认不过滤
		int filtersetting;   //0为什么都不设置，1为过滤端口， 2为默认不过滤
		int netsetting;//  0 disable, if enable should get this info from setting talbe of every app
		
		int pkgsetting;//  0 disable, if enable should get this info from setting talbe of every app
		
		int imagesetting;//  0 disable, if enable should get this info from setting talbe of every app
		
		int freeOptions; //比如去掉微信广告之类的免费东西
	}

}
