/*
 * Holds the string keys shared between AnalyticUtils and its callers. Some are parameter names
 * that the helper writes into each event bundle: uuid, from and ad_type. The rest are event names
 * that callers pass unchanged as the first argument of the logEvent overloads, grouped by screen
 * under the existing notes.
 */
package com.lorrelio.sniper.utils.analytic;

public class AnalyticBook {

    /**
     * Bundle key filled only by the logEvent overload that takes both a source and an ad type.
     */
    public static final String ADTYPE = "ad_type";

    /**
     * Bundle key under which AnalyticUtils stores the guest tag on every event it sends.
     */
    public static final String UUID = "uuid";

    /**
     * Bundle key for the source string given to the logEvent overloads that take a "from"
     * argument.
     */
    public static final String FROM = "from";

    /**
     * These two values are a name and a parameter key used as a pair. The AnalyticUtils code does
     * not read either of them itself.
     */
    public static final String EVENT_NAME_FIREBASE_NOTIFICATION = "event_name_firebase_notification";
    public static final String EVENT_PARAM_FIREBASE_NOTIFICATION = "event_param_firebase_notification";

    /**
     * Like the constants below, this value is sent exactly as written, so renaming a constant is
     * safe but changing its string starts a separate event series.
     */
    public static final String EVENT_NAME_CLICKACTIVITY_LAUNCH = "event_name_clickactivity_launch";

    //启动界面展示
    public static final String S_LOGO_STARTUP = "an_all_startpage_show";

    //   注册流程
    //注册名字下一步
    public static final String S_REGISTER_NAME = "an_next_name_click";
    //注册性別下一步
    public static final String S_REGISTER_GENDER = "an_next_gender_click";
    //注册生日下一步
    public static final String S_REGISTER_BIRTHDAY = "an_next_birthday_click";
    //上传照片完成按钮
    public static final String S_REGISTER_PHOTO_DONE = "an_done_photo_click";
    //---------------------------------------------------------------------------------
    // login页面
    //登录Facebook
    public static final String S_LOGIN_FACEBOOK = "an_login_facebook_click";
    //登录手机号
    public static final String S_LOGIN_NUMBER = "an_login_number_click";




    //-----------------------home--------------------------------------------------------------
    //用户头像分享按钮点击
    public static final String S_COMMON_OPREATION_SHARE = "an_share_profile_click";
    //用户超喜欢某人按钮点击
    public static final String S_HOME_OPREATION_LIKE = "an_like_match_click";
    //用户不中意某人按钮点击
    public static final String S_HOME_OPREATION_NOPE = "an_nope_match_click";
    //成功配对展示
    public static final String S_HOME_OPREATION_SUCCESS = "an_match_suss";
    //配对后用户继续滑动
    public static final String S_HOME_OPREATION_SUCCESS_SWIPE = "an_swipe_suss_click";
    //打开对话框发图
    public static final String S_CHAT_OPREATION_PHOTOS = "an_photo_input_click";
    //打开对话框相机
    public static final String S_CHAT_OPREATION_CAMERA = "an_camera_input_click";
    //通过首页超级喜欢在聊天框发送hi
    public static final String S_CHAT_OPREATION_SAY_HEY = "an_hi_input_click";
    //配对后点击聊天发送按钮
    public static final String S_HOME_OPREATION_SUCCESS_SEND_MSG = "an_message_suss_click";
    //点击谁超级喜欢了我展示
    public static final String S_HOME_OPREATION_WHO_LIKEME = "an_likeme_news_click";
    //消息列表点击超级喜欢的人的头像
    public static final String S_NEW_LIKE = "an_newlike_click";
    //设置页面点击帮助按钮
    public static final String S_SETTING_HELP = "an_help_set_click";
    //设置页面点击退出登录
    public static final String S_SETTING_LOGOUT = "an_logout_set_click";
    //点击消息列表私信
    public static final String S_CLICK_DIRECT_MESSAGE = "an_directmessage_click";
    //成功获得直接私信次数
    public static final String S_SUCESS_DIRECT = "an_suss_direct";
    // 掉线次数
    public static final String S_TIM_OFFLIN_LOGOUT = "an_im_logout";

    /**
     * Event name value passed unchanged as eventName, in the same way as the constants above it.
     */
    public static final String S_MYPROFILE_SHOW = "an_edit_mine_show";
}
