package com.quavaren.wallaby;

public final class R {
    private R() {}

    public static final class anim {
        public static final int hold = 2130771997;
        public static final int slide_down_out = 2130772013;
        public static final int slide_up_in = 2130772014;
        private anim() {}
    }

    public static final class animator {
        public static final int flip_left_in = 2130837507;
        public static final int flip_left_out = 2130837508;
        public static final int flip_right_in = 2130837509;
        public static final int flip_right_out = 2130837510;
        private animator() {}
    }

    public static final class array {
        public static final int auto_live_stream_alternatives = 2130903040;
        public static final int feature_alarm_days_of_week = 2130903041;
        public static final int feature_alarm_repeat_options = 2130903042;
        public static final int feature_sleep_timer_options = 2130903046;
        private array() {}
    }

    public static final class attr {
        public static final int actionBarSize = 2130968581;
        private attr() {}
    }

    public static final class bool {
        public static final int settings_firebase_analytics = 2131034124;
        public static final int settings_google_assistant = 2131034125;
        public static final int settings_override_auto_default_item_name = 2131034127;
        private bool() {}
    }

    public static final class color {
        public static final int menu_full_divider = 2131100363;
        public static final int overlay_color = 2131100425;
        public static final int swipe_delete_red = 2131100445;
        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165266;
        public static final int feature_app_settings_divider_height = 2131165379;
        public static final int feature_audio_player_100_buttons = 2131165383;
        public static final int feature_audio_player_100_divisor = 2131165384;
        public static final int feature_audio_player_button_size = 2131165394;
        public static final int feature_audio_player_rectangle_offset = 2131165395;
        public static final int feature_audio_player_v5_divisor = 2131165396;
        public static final int feature_audio_player_v5_large = 2131165397;
        public static final int feature_audio_player_v5_medium = 2131165398;
        public static final int feature_banner_ad_web_width = 2131165400;
        public static final int feature_button_container_gradient_padding = 2131165401;
        public static final int feature_button_container_image_size = 2131165403;
        public static final int feature_button_container_item_margin = 2131165404;
        public static final int feature_button_container_text_size = 2131165406;
        public static final int feature_rss_feed_image_title_padding = 2131165427;
        public static final int feature_rss_feed_item_gradient_margin = 2131165428;
        public static final int feature_static_image_size_between = 2131165431;
        public static final int feature_static_image_size_medium = 2131165432;
        public static final int feature_static_image_size_small = 2131165433;
        public static final int feature_time_feed_image_rect_width = 2131165434;
        public static final int feature_xml_feed_size_between = 2131165437;
        public static final int feature_xml_feed_size_medium = 2131165438;
        public static final int feature_xml_feed_size_small = 2131165439;
        public static final int feed_full_image_height = 2131165440;
        public static final int feed_list_item_margin_v5 = 2131165444;
        public static final int feed_list_item_text_subtitle = 2131165446;
        public static final int feed_list_item_text_title = 2131165447;
        public static final int feed_small_feed_height = 2131165448;
        public static final int feed_small_image_height = 2131165449;
        public static final int list_divider_height = 2131165461;
        public static final int list_divider_horizontal_padding = 2131165462;
        public static final int tall_toolbar_extra_height = 2131166108;
        public static final int toolbar_logo_margin = 2131166109;
        private dimen() {}
    }

    public static final class drawable {
        public static final int background_overlay_gradient = 2131230846;
        public static final int background_tab_arrow_down = 2131230847;
        public static final int background_tab_arrow_up = 2131230848;
        public static final int background_tab_none = 2131230849;
        public static final int background_tab_outline = 2131230850;
        public static final int background_tab_solid = 2131230851;
        public static final int background_tall_toolbar = 2131230852;
        public static final int btn_buy_song = 2131230864;
        public static final int btn_mute = 2131230886;
        public static final int btn_select_stream = 2131230892;
        public static final int btn_select_stream_2 = 2131230893;
        public static final int btn_select_stream_3 = 2131230894;
        public static final int btn_select_stream_4 = 2131230895;
        public static final int btn_select_stream_5 = 2131230896;
        public static final int btn_song_info = 2131230897;
        public static final int btn_voice = 2131230910;
        public static final int fancy_inner_play_stop = 2131230968;
        public static final int ic_action_back = 2131230973;
        public static final int ic_action_cancel = 2131230974;
        public static final int ic_forward_15 = 2131230998;
        public static final int ic_forward_30 = 2131230999;
        public static final int ic_forward_60 = 2131231000;
        public static final int ic_launcher = 2131231004;
        public static final int ic_rewind_15 = 2131231019;
        public static final int ic_rewind_30 = 2131231020;
        public static final int ic_rewind_60 = 2131231021;
        public static final int ic_sleeptimer = 2131231024;
        public static final int om_divider = 2131231117;
        public static final int square = 2131231132;
        public static final int trash_icon_white = 2131231141;
        private drawable() {}
    }

    public static final class font {
        public static final int kanit = 2131296256;
        private font() {}
    }

    public static final class id {
        public static final int AudioFeedActivityScrollerContainer = 2131361793;
        public static final int alarmAlarmLabel = 2131361883;
        public static final int alarmDivider1 = 2131361884;
        public static final int alarmDivider2 = 2131361885;
        public static final int alarmDivider3 = 2131361886;
        public static final int alarmDivider4 = 2131361887;
        public static final int alarmOnOffContainer = 2131361888;
        public static final int alarmRepeatContainer = 2131361889;
        public static final int alarmRepeatLabel = 2131361890;
        public static final int alarmRepeatValue = 2131361891;
        public static final int alarmSoundContainer = 2131361892;
        public static final int alarmSoundLabel = 2131361893;
        public static final int alarmSoundValue = 2131361894;
        public static final int alarmTimeContainer = 2131361895;
        public static final int alarmTimeLabel = 2131361896;
        public static final int alarmTimeValue = 2131361897;
        public static final int alarmToggleButton = 2131361898;
        public static final int appSettingsCreatedBy = 2131361909;
        public static final int appSettingsDivider = 2131361910;
        public static final int appSettingsList = 2131361911;
        public static final int appSettingsLogo = 2131361912;
        public static final int appSettingsTitle = 2131361913;
        public static final int appSettingsVersion = 2131361914;
        public static final int aptivadaSignupFirstName = 2131361915;
        public static final int aptivadaSignupLastName = 2131361916;
        public static final int audioFeedActivityPlayerContainer = 2131361920;
        public static final int audioFeedMainView = 2131361921;
        public static final int audioFeedPlayerAuthor = 2131361922;
        public static final int audioFeedPlayerAutoplayButton = 2131361923;
        public static final int audioFeedPlayerAutoplayButtonV5 = 2131361924;
        public static final int audioFeedPlayerContainer = 2131361926;
        public static final int audioFeedPlayerDate = 2131361927;
        public static final int audioFeedPlayerDividerBottom = 2131361928;
        public static final int audioFeedPlayerDividerTop = 2131361929;
        public static final int audioFeedPlayerDownloadButton = 2131361930;
        public static final int audioFeedPlayerDownloadButtonV5 = 2131361931;
        public static final int audioFeedPlayerDownloadProgress = 2131361932;
        public static final int audioFeedPlayerDownloadProgressContainer = 2131361933;
        public static final int audioFeedPlayerDownloadProgressLabel = 2131361934;
        public static final int audioFeedPlayerFavoriteButton = 2131361935;
        public static final int audioFeedPlayerFeatureTitle = 2131361936;
        public static final int audioFeedPlayerForwardButton = 2131361937;
        public static final int audioFeedPlayerImage = 2131361938;
        public static final int audioFeedPlayerNextButton = 2131361939;
        public static final int audioFeedPlayerOverlay = 2131361940;
        public static final int audioFeedPlayerPlayButton = 2131361941;
        public static final int audioFeedPlayerPrevButton = 2131361942;
        public static final int audioFeedPlayerProgress = 2131361943;
        public static final int audioFeedPlayerRewindButton = 2131361945;
        public static final int audioFeedPlayerSeekBar = 2131361946;
        public static final int audioFeedPlayerShareButton = 2131361947;
        public static final int audioFeedPlayerSliderV5 = 2131361949;
        public static final int audioFeedPlayerSpeedButton = 2131361951;
        public static final int audioFeedPlayerSubtitle = 2131361952;
        public static final int audioFeedPlayerTime = 2131361953;
        public static final int audioFeedPlayerTimeRemaining = 2131361954;
        public static final int audioFeedPlayerTitle = 2131361955;
        public static final int audioFeedScrollerNextButton = 2131361956;
        public static final int audioFeedScrollerPreviousButton = 2131361957;
        public static final int audioFullItemImage = 2131361958;
        public static final int audioFullItemTitle = 2131361959;
        public static final int audioFullScroller = 2131361960;
        public static final int audioPlayer100ButtonContainer = 2131361961;
        public static final int audioPlayer100Image = 2131361962;
        public static final int audioPlayer100ImageContainer = 2131361963;
        public static final int audioPlayer100RecentlyPlayed = 2131361964;
        public static final int audioPlayer100RecentlyPlayedContainer = 2131361965;
        public static final int audioPlayer10PlayButtonBackground = 2131361966;
        public static final int audioPlayer34BottomContainer = 2131361967;
        public static final int audioPlayer34TopContainer = 2131361968;
        public static final int audioPlayer9Container = 2131361971;
        public static final int audioPlayerBannerEmbededAd = 2131361972;
        public static final int audioPlayerButton1 = 2131361973;
        public static final int audioPlayerButton2 = 2131361974;
        public static final int audioPlayerButton3 = 2131361975;
        public static final int audioPlayerButton4 = 2131361976;
        public static final int audioPlayerButton5 = 2131361977;
        public static final int audioPlayerDfpAdContainer = 2131361978;
        public static final int audioPlayerFavoriteButton = 2131361979;
        public static final int audioPlayerImage = 2131361980;
        public static final int audioPlayerPlayButton = 2131361981;
        public static final int audioPlayerProgress = 2131361982;
        public static final int audioPlayerRectangleEmbededAd = 2131361983;
        public static final int audioPlayerSelectStreamButton = 2131361984;
        public static final int audioPlayerShareButton = 2131361985;
        public static final int audioPlayerTextView = 2131361986;
        public static final int auth0LoyaltyEmail = 2131361987;
        public static final int auth0LoyaltyLegalButton = 2131361988;
        public static final int auth0LoyaltyLogOutButton = 2131361989;
        public static final int auth0LoyaltyLoggedInAs = 2131361990;
        public static final int auth0LoyaltyLoginEmailButton = 2131361991;
        public static final int auth0LoyaltyReasonText = 2131361992;
        public static final int auth0LoyaltyTitle = 2131361993;
        public static final int auth0ReasonText = 2131361994;
        public static final int auth0WelcomeLine1 = 2131361995;
        public static final int auth0WelcomeLine2 = 2131361996;
        public static final int auth0WelcomeLogInEmailButton = 2131361997;
        public static final int auth0WelcomeOr = 2131361998;
        public static final int auth0WelcomeRemindButton = 2131361999;
        public static final int auth0WelcomeSkipButton = 2131362000;
        public static final int auth0WelcomeTitle = 2131362001;
        public static final int background_record_audio_record = 2131362007;
        public static final int background_record_media_camera = 2131362008;
        public static final int background_record_media_gallery = 2131362009;
        public static final int buttonContainerGridView = 2131362038;
        public static final int buttonContainerListButton = 2131362039;
        public static final int buttonContainerListView = 2131362040;
        public static final int buttonContainerTileButton = 2131362041;
        public static final int buttonContainerTitle = 2131362042;
        public static final int buttonContainerTitleContainer = 2131362043;
        public static final int buttonGridItemText = 2131362044;
        public static final int buttonItemImage = 2131362045;
        public static final int buttonItemText = 2131362046;
        public static final int button_form_to_email_item_classic = 2131362048;
        public static final int button_full_menu_close = 2131362049;
        public static final int button_oauth_loyalty_debug = 2131362050;
        public static final int button_oauth_loyalty_legal = 2131362051;
        public static final int button_oauth_loyalty_login = 2131362052;
        public static final int button_oauth_loyalty_logout = 2131362053;
        public static final int button_record_audio_item_preview = 2131362054;
        public static final int button_record_audio_item_send = 2131362055;
        public static final int button_record_audio_record = 2131362056;
        public static final int button_record_media_camera = 2131362057;
        public static final int button_record_media_gallery = 2131362058;
        public static final int button_record_media_item_send = 2131362059;
        public static final int container_oauth_loyalty_loading = 2131362100;
        public static final int drawerLayout = 2131362150;
        public static final int emptyFeatureName = 2131362161;
        public static final int facebookCommentDate = 2131362172;
        public static final int facebookCommentDivider = 2131362173;
        public static final int facebookCommentRemoveButton = 2131362174;
        public static final int facebookCommentText = 2131362175;
        public static final int facebookCommentUserImage = 2131362176;
        public static final int facebookCommentUserName = 2131362177;
        public static final int facebookPostCaption = 2131362179;
        public static final int facebookPostCommentButton = 2131362180;
        public static final int facebookPostCommentContainer = 2131362181;
        public static final int facebookPostCommentField = 2131362182;
        public static final int facebookPostComments = 2131362183;
        public static final int facebookPostContentContainer = 2131362184;
        public static final int facebookPostContentImage = 2131362185;
        public static final int facebookPostContentLink = 2131362186;
        public static final int facebookPostContentText = 2131362187;
        public static final int facebookPostDate = 2131362188;
        public static final int facebookPostFacebookButton = 2131362189;
        public static final int facebookPostLikeButton = 2131362190;
        public static final int facebookPostLikes = 2131362191;
        public static final int facebookPostMessage = 2131362192;
        public static final int facebookPostPeopleLikes = 2131362194;
        public static final int facebookPostPeopleShares = 2131362195;
        public static final int facebookPostPostButton = 2131362196;
        public static final int facebookPostPostImage = 2131362197;
        public static final int facebookPostShareButton = 2131362198;
        public static final int facebookPostStory = 2131362199;
        public static final int facebookPostTitle = 2131362200;
        public static final int facebookPostUserImage = 2131362201;
        public static final int facebookPostUserName = 2131362202;
        public static final int facebookPostsButton = 2131362203;
        public static final int facebookPostsTitle = 2131362204;
        public static final int feedItemDate = 2131362210;
        public static final int feedItemDetailAuthor = 2131362211;
        public static final int feedItemDetailContainer = 2131362212;
        public static final int feedItemDetailContent = 2131362213;
        public static final int feedItemDetailDate = 2131362214;
        public static final int feedItemDetailImage = 2131362215;
        public static final int feedItemDetailNextArticle = 2131362217;
        public static final int feedItemDetailNextArticleTitle = 2131362218;
        public static final int feedItemDetailNextDivider = 2131362219;
        public static final int feedItemDetailSubtitle = 2131362220;
        public static final int feedItemDetailTitle = 2131362221;
        public static final int feedItemDetailWatchVideoButton = 2131362222;
        public static final int feedItemDownloadButton = 2131362223;
        public static final int feedItemDownloadProgress = 2131362224;
        public static final int feedItemDownloadProgressContainer = 2131362225;
        public static final int feedItemDownloadProgressLabel = 2131362226;
        public static final int feedItemFavoriteButton = 2131362228;
        public static final int feedItemFeatureTitle = 2131362229;
        public static final int feedItemImage = 2131362231;
        public static final int feedItemMediaPlayerDivider1 = 2131362232;
        public static final int feedItemMediaPlayerDivider2 = 2131362233;
        public static final int feedItemMediaPlayerPlayButton = 2131362234;
        public static final int feedItemMediaPlayerProgress = 2131362235;
        public static final int feedItemMediaPlayerSeekBar = 2131362237;
        public static final int feedItemMediaPlayerTime = 2131362238;
        public static final int feedItemMediaVideoDivider1 = 2131362239;
        public static final int feedItemMediaVideoDivider2 = 2131362240;
        public static final int feedItemMediaVideoPlayButton = 2131362241;
        public static final int feedItemMediaVideoWatch = 2131362244;
        public static final int feedItemOverlay = 2131362245;
        public static final int feedItemShareButton = 2131362246;
        public static final int feedItemTitle = 2131362249;
        public static final int fragmentContainerContainer = 2131362265;
        public static final int gigyaLoyaltyEmail = 2131362271;
        public static final int gigyaLoyaltyLegalButton = 2131362272;
        public static final int gigyaLoyaltyLogOutButton = 2131362273;
        public static final int gigyaLoyaltyLoggedInAs = 2131362274;
        public static final int gigyaLoyaltyLoginEmailButton = 2131362275;
        public static final int gigyaLoyaltyLoginFacebookButton = 2131362276;
        public static final int gigyaLoyaltyLoginGoogleButton = 2131362277;
        public static final int gigyaLoyaltyLoginTwitterButton = 2131362278;
        public static final int gigyaLoyaltyReasonText = 2131362279;
        public static final int gigyaLoyaltyTitle = 2131362280;
        public static final int gigyaSignupEmailConfirmPassword = 2131362281;
        public static final int gigyaSignupEmailEmail = 2131362282;
        public static final int gigyaSignupEmailFemale = 2131362283;
        public static final int gigyaSignupEmailFirstName = 2131362284;
        public static final int gigyaSignupEmailIAm = 2131362285;
        public static final int gigyaSignupEmailLastName = 2131362286;
        public static final int gigyaSignupEmailMale = 2131362287;
        public static final int gigyaSignupEmailPassword = 2131362288;
        public static final int gigyaSignupEmailSetBirthdayButton = 2131362289;
        public static final int gigyaSignupEmailSubmitButton = 2131362290;
        public static final int gigyaSignupEmailTitle = 2131362291;
        public static final int gigyaSignupEmailZipCode = 2131362292;
        public static final int gigyaSignupSocialCancelButton = 2131362293;
        public static final int gigyaSignupSocialEmail = 2131362294;
        public static final int gigyaSignupSocialFemale = 2131362295;
        public static final int gigyaSignupSocialFirstName = 2131362296;
        public static final int gigyaSignupSocialIAm = 2131362297;
        public static final int gigyaSignupSocialInstructions = 2131362298;
        public static final int gigyaSignupSocialLastName = 2131362299;
        public static final int gigyaSignupSocialMale = 2131362300;
        public static final int gigyaSignupSocialSetBirthdayButton = 2131362301;
        public static final int gigyaSignupSocialSubmitButton = 2131362302;
        public static final int gigyaSignupSocialTitle = 2131362303;
        public static final int gigyaSignupSocialZipCode = 2131362304;
        public static final int gigyaWelcomeLine1 = 2131362305;
        public static final int gigyaWelcomeLine2 = 2131362306;
        public static final int gigyaWelcomeLogInEmailButton = 2131362307;
        public static final int gigyaWelcomeLogInFacebookButton = 2131362308;
        public static final int gigyaWelcomeLogInGoogleButton = 2131362309;
        public static final int gigyaWelcomeLogInTwitterButton = 2131362310;
        public static final int gigyaWelcomeOr = 2131362311;
        public static final int gigyaWelcomeReasonText = 2131362312;
        public static final int gigyaWelcomeRemindButton = 2131362313;
        public static final int gigyaWelcomeSkipButton = 2131362314;
        public static final int gigyaWelcomeTitle = 2131362315;
        public static final int imageViewerLocalImage = 2131362340;
        public static final int image_item_tab_button = 2131362343;
        public static final int image_record_item = 2131362344;
        public static final int input_form_to_email_long = 2131362350;
        public static final int input_form_to_email_long_modern = 2131362351;
        public static final int input_form_to_email_short = 2131362352;
        public static final int input_form_to_email_short_modern = 2131362353;
        public static final int input_layout_form_to_email_long = 2131362354;
        public static final int input_layout_form_to_email_short = 2131362355;
        public static final int instagramCaption = 2131362356;
        public static final int instagramDate = 2131362357;
        public static final int instagramImage = 2131362358;
        public static final int instagramOverlay = 2131362359;
        public static final int instagramTitle = 2131362360;
        public static final int instagramUserImage = 2131362361;
        public static final int instagramUserName = 2131362362;
        public static final int leftDrawer = 2131362375;
        public static final int leftDrawerContainer = 2131362376;
        public static final int list_form_to_email = 2131362387;
        public static final int locationDetailAddress = 2131362389;
        public static final int locationDetailDescription = 2131362390;
        public static final int locationDetailDirectionsButton = 2131362391;
        public static final int locationDetailDistance = 2131362392;
        public static final int locationDetailDivider = 2131362393;
        public static final int locationDetailImage = 2131362394;
        public static final int locationDetailName = 2131362395;
        public static final int locationDetailName2 = 2131362396;
        public static final int locationDetailPhone = 2131362397;
        public static final int locationDetailSubtitle = 2131362398;
        public static final int locationDetailWebsiteButton = 2131362399;
        public static final int locationDirectoryContainer = 2131362400;
        public static final int locationDirectoryDivider = 2131362401;
        public static final int locationDirectoryList = 2131362402;
        public static final int locationDirectoryNearMeButton = 2131362403;
        public static final int locationDirectoryProgress = 2131362404;
        public static final int locationDirectorySearchField = 2131362406;
        public static final int locationDirectorySearchHereButton = 2131362407;
        public static final int locationDirectoryTitleImage = 2131362408;
        public static final int locationDirectoryTitleText = 2131362409;
        public static final int locationDirectoryToggleButton = 2131362410;
        public static final int locationListItemAddress = 2131362411;
        public static final int locationListItemDistance = 2131362412;
        public static final int locationListItemImage = 2131362413;
        public static final int locationListItemName = 2131362414;
        public static final int locationListItemPhone = 2131362415;
        public static final int locationListItemSubtitle = 2131362416;
        public static final int mainBottomNav = 2131362418;
        public static final int mainFullscreenContent = 2131362419;
        public static final int menuPlayerContainer = 2131362450;
        public static final int menuWeatherContainer = 2131362451;
        public static final int nowPlayingDescription = 2131362510;
        public static final int nowPlayingDivider = 2131362511;
        public static final int nowPlayingImage = 2131362512;
        public static final int nowPlayingPlayButton = 2131362513;
        public static final int nowPlayingSleepTimer = 2131362514;
        public static final int nowPlayingTitle = 2131362515;
        public static final int playerAdImage = 2131362550;
        public static final int playerAdProgress = 2131362551;
        public static final int playerAdWebView = 2131362552;
        public static final int progress_oauth_loyalty_loading = 2131362564;
        public static final int radio_form_to_email_item_no = 2131362566;
        public static final int radio_form_to_email_item_yes = 2131362567;
        public static final int radio_group_form_to_email_item = 2131362568;
        public static final int recentlyPlayedBannerEmbededAd = 2131362570;
        public static final int recentlyPlayedDfpEmbededAdContainer = 2131362571;
        public static final int recentlyPlayedItemArtist = 2131362572;
        public static final int recentlyPlayedItemBuyButton = 2131362574;
        public static final int recentlyPlayedItemFavoriteButton = 2131362575;
        public static final int recentlyPlayedItemImage = 2131362576;
        public static final int recentlyPlayedItemInfoButton = 2131362577;
        public static final int recentlyPlayedItemLastPlayed = 2131362578;
        public static final int recentlyPlayedItemLastPlayedLabel = 2131362579;
        public static final int recentlyPlayedItemRoundedImage = 2131362580;
        public static final int recentlyPlayedItemShareButton = 2131362581;
        public static final int recentlyPlayedItemStreamName = 2131362582;
        public static final int recentlyPlayedItemStreamNameLabel = 2131362583;
        public static final int recentlyPlayedItemTitle = 2131362584;
        public static final int recentlyPlayedNowPlaying = 2131362585;
        public static final int recentlyPlayedRectangleEmbededAd = 2131362586;
        public static final int recentlyPlayedTitle = 2131362587;
        public static final int recordAudioDirections = 2131362588;
        public static final int recordAudioDisclaimer = 2131362589;
        public static final int recordAudioItemDate = 2131362590;
        public static final int recordAudioItemDuration = 2131362591;
        public static final int recordAudioItemName = 2131362592;
        public static final int recordAudioList = 2131362593;
        public static final int recordAudioPlayExampleButton = 2131362594;
        public static final int recordAudioStatus = 2131362595;
        public static final int recordAudioTitle = 2131362596;
        public static final int recordMediaDirections = 2131362597;
        public static final int recordMediaDisclaimer = 2131362598;
        public static final int recordMediaItemName = 2131362599;
        public static final int recordMediaList = 2131362600;
        public static final int recordMediaPlayExampleButton = 2131362601;
        public static final int recordMediaTitle = 2131362602;
        public static final int rssFeedAllButton = 2131362614;
        public static final int rssFeedButton2 = 2131362615;
        public static final int rssFeedButton3 = 2131362616;
        public static final int rssFeedButtonContainer = 2131362617;
        public static final int rssFeedTitle = 2131362619;
        public static final int rssFeedTitleImage = 2131362620;
        public static final int scrollingContainerFull = 2131362632;
        public static final int scrollingContainerItems = 2131362633;
        public static final int scrollingContainerMain = 2131362634;
        public static final int scrollingContainerScrollContainer = 2131362635;
        public static final int scrollingContainerScroller = 2131362636;
        public static final int settingsItemDescription = 2131362651;
        public static final int settingsItemName = 2131362652;
        public static final int settingsItemNextArrow = 2131362653;
        public static final int settingsItemStatus = 2131362654;
        public static final int settingsItemToggleCelsius = 2131362655;
        public static final int settingsItemToggleFarenheit = 2131362656;
        public static final int settingsItemToggleGroup = 2131362657;
        public static final int settingsItemToggleLayout = 2131362658;
        public static final int settingsItemValue = 2131362659;
        public static final int sleepTimerList = 2131362669;
        public static final int sleepTimerTimeRemaining = 2131362670;
        public static final int soundCloudDate = 2131362677;
        public static final int soundCloudFavorites = 2131362678;
        public static final int soundCloudInfo = 2131362679;
        public static final int soundCloudPlayerAutoplayButton = 2131362680;
        public static final int soundCloudPlayerDividerBottom = 2131362683;
        public static final int soundCloudPlayerDividerTop = 2131362684;
        public static final int soundCloudPlayerPlayButton = 2131362689;
        public static final int soundCloudPlayerProgress = 2131362690;
        public static final int soundCloudPlayerSeekBar = 2131362692;
        public static final int soundCloudPlayerShareButton = 2131362693;
        public static final int soundCloudPlayerSoundCloudButton = 2131362694;
        public static final int soundCloudPlayerTime = 2131362695;
        public static final int soundCloudPlayerTitle = 2131362696;
        public static final int soundCloudPlays = 2131362697;
        public static final int soundCloudShare = 2131362698;
        public static final int soundCloudSoundCloudButton = 2131362699;
        public static final int soundCloudTime = 2131362700;
        public static final int soundCloudTitle = 2131362701;
        public static final int soundCloudTrackTitle = 2131362702;
        public static final int space_form_to_email_classic = 2131362704;
        public static final int space_form_to_email_modern = 2131362705;
        public static final int sportsTickerText = 2131362712;
        public static final int sportsTickerTitle = 2131362713;
        public static final int staticImageImage = 2131362726;
        public static final int tabContainerButton1 = 2131362736;
        public static final int tabContainerButton2 = 2131362737;
        public static final int tabContainerButton3 = 2131362738;
        public static final int tabContainerButton4 = 2131362739;
        public static final int tabContainerButton5 = 2131362740;
        public static final int tabContainerContent = 2131362741;
        public static final int tabContainerGuidelineBottom = 2131362742;
        public static final int tabContainerGuidelineTop = 2131362743;
        public static final int tabContainerNavBackground = 2131362744;
        public static final int tallToolbarMain = 2131362759;
        public static final int tallToolbarSecond = 2131362760;
        public static final int text_actions_dialog_phrases = 2131362770;
        public static final int text_form_to_email_item = 2131362772;
        public static final int text_form_to_email_required = 2131362773;
        public static final int text_form_to_email_title = 2131362774;
        public static final int text_item_tab_button = 2131362778;
        public static final int text_oauth_loyalty_description = 2131362779;
        public static final int text_oauth_loyalty_title = 2131362780;
        public static final int text_weather_full_symbol = 2131362781;
        public static final int timeItemDate = 2131362789;
        public static final int timeItemFavoriteButton = 2131362790;
        public static final int timeItemImage = 2131362791;
        public static final int timeItemShareButton = 2131362792;
        public static final int timeItemSubtitle = 2131362793;
        public static final int timeItemTitle = 2131362794;
        public static final int toolbar = 2131362799;
        public static final int tritonLoginEmail = 2131362811;
        public static final int tritonLoginForgotPassword = 2131362812;
        public static final int tritonLoginLine1 = 2131362813;
        public static final int tritonLoginLine2 = 2131362814;
        public static final int tritonLoginLoginButton = 2131362815;
        public static final int tritonLoginOr = 2131362816;
        public static final int tritonLoginPassword = 2131362817;
        public static final int tritonLoginSignUpButton = 2131362818;
        public static final int tritonLoginTitle = 2131362819;
        public static final int tritonLoyaltyEmail = 2131362820;
        public static final int tritonLoyaltyLegalButton = 2131362821;
        public static final int tritonLoyaltyLinkButton = 2131362822;
        public static final int tritonLoyaltyLogOutButton = 2131362823;
        public static final int tritonLoyaltyLoggedInAs = 2131362824;
        public static final int tritonLoyaltyLoginEmailButton = 2131362825;
        public static final int tritonLoyaltyLoginFacebookButton = 2131362826;
        public static final int tritonLoyaltyReasonText = 2131362827;
        public static final int tritonLoyaltyTitle = 2131362828;
        public static final int tritonSignupEmailConfirmPassword = 2131362829;
        public static final int tritonSignupEmailEmail = 2131362830;
        public static final int tritonSignupEmailFemale = 2131362831;
        public static final int tritonSignupEmailIAm = 2131362832;
        public static final int tritonSignupEmailLine = 2131362833;
        public static final int tritonSignupEmailMale = 2131362834;
        public static final int tritonSignupEmailPassword = 2131362835;
        public static final int tritonSignupEmailReceiveNews = 2131362836;
        public static final int tritonSignupEmailSetBirthdayButton = 2131362837;
        public static final int tritonSignupEmailSubmitButton = 2131362838;
        public static final int tritonSignupEmailTitle = 2131362839;
        public static final int tritonSignupEmailZipCode = 2131362840;
        public static final int tritonSignupFacebookCancelButton = 2131362841;
        public static final int tritonSignupFacebookFemale = 2131362842;
        public static final int tritonSignupFacebookIAm = 2131362843;
        public static final int tritonSignupFacebookInstructions = 2131362844;
        public static final int tritonSignupFacebookLine = 2131362845;
        public static final int tritonSignupFacebookMale = 2131362846;
        public static final int tritonSignupFacebookReceiveNews = 2131362847;
        public static final int tritonSignupFacebookSetBirthdayButton = 2131362848;
        public static final int tritonSignupFacebookSubmitButton = 2131362849;
        public static final int tritonSignupFacebookTitle = 2131362850;
        public static final int tritonSignupFacebookZipCode = 2131362851;
        public static final int tritonWelcomeLine1 = 2131362852;
        public static final int tritonWelcomeLine2 = 2131362853;
        public static final int tritonWelcomeLogInEmailButton = 2131362854;
        public static final int tritonWelcomeLogInFacebookButton = 2131362855;
        public static final int tritonWelcomeOr = 2131362856;
        public static final int tritonWelcomeReasonText = 2131362857;
        public static final int tritonWelcomeRemindButton = 2131362858;
        public static final int tritonWelcomeSkipButton = 2131362859;
        public static final int tritonWelcomeTitle = 2131362860;
        public static final int twitterItemButtonContainer = 2131362861;
        public static final int twitterItemDate = 2131362862;
        public static final int twitterItemFavoriteButton = 2131362863;
        public static final int twitterItemFullName = 2131362864;
        public static final int twitterItemImage = 2131362865;
        public static final int twitterItemReplyButton = 2131362866;
        public static final int twitterItemRetweetButton = 2131362867;
        public static final int twitterItemScreenName = 2131362868;
        public static final int twitterItemStatus = 2131362869;
        public static final int twitterItemTwitterButton = 2131362870;
        public static final int twitterPostsButton = 2131362871;
        public static final int twitterPostsTitle = 2131362872;
        public static final int videoAuthor = 2131362884;
        public static final int videoAutoPlay = 2131362885;
        public static final int videoBottomOverlay = 2131362886;
        public static final int videoControlsBottom = 2131362888;
        public static final int videoControlsTop = 2131362889;
        public static final int videoDate = 2131362890;
        public static final int videoFavoriteButton = 2131362891;
        public static final int videoMain = 2131362892;
        public static final int videoNextButton = 2131362893;
        public static final int videoPlayButton = 2131362894;
        public static final int videoPrevButton = 2131362895;
        public static final int videoSeekBar = 2131362896;
        public static final int videoShareButton = 2131362897;
        public static final int videoSubtitle = 2131362898;
        public static final int videoSurface = 2131362899;
        public static final int videoTime = 2131362900;
        public static final int videoTimeRemaining = 2131362901;
        public static final int videoTitle = 2131362902;
        public static final int videoTopOverlay = 2131362903;
        public static final int videoYTPlayer = 2131362905;
        public static final int weatherContent = 2131362914;
        public static final int weatherDate = 2131362915;
        public static final int weatherDivider = 2131362916;
        public static final int weatherImage = 2131362917;
        public static final int weatherProgress = 2131362918;
        public static final int weatherStatus = 2131362919;
        public static final int weatherTemperature = 2131362920;
        public static final int weatherTurnOnButton = 2131362921;
        public static final int webLinkBackButton = 2131362922;
        public static final int webLinkForwardButton = 2131362923;
        public static final int webLinkNavigationBackground = 2131362924;
        public static final int webLinkNavigationContainer = 2131362925;
        public static final int webLinkProgress = 2131362926;
        public static final int webLinkShareButton = 2131362927;
        public static final int webLinkWebView = 2131362928;
        public static final int xmlFeedPageIndicator = 2131362942;
        public static final int xmlFeedPager = 2131362943;
        private id() {}
    }

    public static final class integer {
        private integer() {}
    }

    public static final class interpolator {
        private interpolator() {}
    }

    public static final class layout {
        public static final int activity_audio_feed = 2131558428;
        public static final int activity_fragment_container = 2131558430;
        public static final int activity_main = 2131558431;
        public static final int activity_main_full_menu = 2131558432;
        public static final int activity_video = 2131558433;
        public static final int audio_rss_feed_full_player_v5 = 2131558444;
        public static final int audio_rss_feed_player_v5 = 2131558446;
        public static final int audio_rss_full_item = 2131558447;
        public static final int button_center_list_item = 2131558451;
        public static final int button_grid_item = 2131558452;
        public static final int button_left_list_item = 2131558453;
        public static final int button_right_list_item = 2131558454;
        public static final int dialog_actions_available = 2131558476;
        public static final int dialog_actions_play_command = 2131558477;
        public static final int dialog_player_ad = 2131558480;
        public static final int dialog_sleep_timer = 2131558481;
        public static final int facebook_comment_list_item = 2131558484;
        public static final int facebook_post_list_item = 2131558485;
        public static final int feed_image_full_list_item_v5 = 2131558487;
        public static final int feed_image_half_end_list_item_v5 = 2131558488;
        public static final int feed_image_half_start_list_item_v5 = 2131558489;
        public static final int feed_image_small_list_item_v5 = 2131558491;
        public static final int feed_list_item_v5 = 2131558494;
        public static final int feed_title_image_center = 2131558495;
        public static final int feed_title_image_end = 2131558496;
        public static final int feed_title_image_start = 2131558497;
        public static final int fragment_alarm = 2131558498;
        public static final int fragment_app_settings = 2131558499;
        public static final int fragment_aptivada_login = 2131558500;
        public static final int fragment_aptivada_loyalty = 2131558501;
        public static final int fragment_audio_feed_scroller = 2131558502;
        public static final int fragment_audio_player_0 = 2131558503;
        public static final int fragment_audio_player_1 = 2131558504;
        public static final int fragment_audio_player_10 = 2131558505;
        public static final int fragment_audio_player_100 = 2131558506;
        public static final int fragment_audio_player_2 = 2131558507;
        public static final int fragment_audio_player_3 = 2131558508;
        public static final int fragment_audio_player_4 = 2131558509;
        public static final int fragment_audio_player_5 = 2131558510;
        public static final int fragment_audio_player_6 = 2131558511;
        public static final int fragment_audio_player_7 = 2131558512;
        public static final int fragment_audio_player_8 = 2131558513;
        public static final int fragment_audio_player_9 = 2131558514;
        public static final int fragment_button_container = 2131558515;
        public static final int fragment_empty_feature = 2131558516;
        public static final int fragment_facebook_post = 2131558517;
        public static final int fragment_facebook_post_list = 2131558518;
        public static final int fragment_form_to_email = 2131558519;
        public static final int fragment_gigya_login = 2131558520;
        public static final int fragment_gigya_loyalty = 2131558521;
        public static final int fragment_image_viewer = 2131558522;
        public static final int fragment_instagram_list = 2131558523;
        public static final int fragment_location_detail = 2131558524;
        public static final int fragment_location_directory = 2131558525;
        public static final int fragment_location_directory_list = 2131558526;
        public static final int fragment_oauth_loyalty = 2131558527;
        public static final int fragment_recently_played = 2131558528;
        public static final int fragment_record_audio_v5 = 2131558529;
        public static final int fragment_record_media_v5 = 2131558530;
        public static final int fragment_rss_feed = 2131558531;
        public static final int fragment_rss_feed_container = 2131558532;
        public static final int fragment_rss_feed_item = 2131558533;
        public static final int fragment_scrolling_container = 2131558534;
        public static final int fragment_soundcloud = 2131558535;
        public static final int fragment_sports_ticker = 2131558536;
        public static final int fragment_static_image = 2131558537;
        public static final int fragment_tab_container = 2131558538;
        public static final int fragment_triton_login = 2131558539;
        public static final int fragment_triton_loyalty = 2131558540;
        public static final int fragment_twitter_post_list = 2131558541;
        public static final int fragment_weather = 2131558542;
        public static final int fragment_weather_full_menu = 2131558543;
        public static final int fragment_web_link = 2131558544;
        public static final int fragment_xml_feed = 2131558545;
        public static final int instagram_list_item = 2131558551;
        public static final int item_form_to_email_heading = 2131558552;
        public static final int item_form_to_email_input_long = 2131558553;
        public static final int item_form_to_email_input_short = 2131558554;
        public static final int item_form_to_email_input_yes_no = 2131558555;
        public static final int item_form_to_email_space = 2131558556;
        public static final int item_form_to_email_submit_classic = 2131558557;
        public static final int item_form_to_email_submit_modern = 2131558558;
        public static final int item_form_to_email_text = 2131558559;
        public static final int item_menu_full = 2131558560;
        public static final int item_recently_played_rounded = 2131558561;
        public static final int location_empty_list_item = 2131558564;
        public static final int location_list_item = 2131558565;
        public static final int menu_simple_list_item = 2131558585;
        public static final int recently_played_ad_list_item = 2131558633;
        public static final int recently_played_list_item = 2131558634;
        public static final int record_audio_list_item = 2131558635;
        public static final int record_media_list_item = 2131558636;
        public static final int rss_feed_media_player = 2131558637;
        public static final int rss_feed_media_video = 2131558638;
        public static final int settings_list_item = 2131558642;
        public static final int settings_weather_unit_item = 2131558643;
        public static final int sleep_timer_list_item = 2131558644;
        public static final int soundcloud_list_item = 2131558645;
        public static final int soundcloud_player = 2131558646;
        public static final int time_full_image_list_item = 2131558648;
        public static final int time_header_list_item = 2131558649;
        public static final int time_left_image_list_item = 2131558650;
        public static final int time_no_image_list_item = 2131558651;
        public static final int twitter_status_list_item = 2131558656;
        private layout() {}
    }

    public static final class menu {
        private menu() {}
    }

    public static final class plurals {
        public static final int facebook_comments = 2131820544;
        public static final int facebook_likes = 2131820545;
        public static final int facebook_people_and_you_likes = 2131820546;
        public static final int facebook_people_likes = 2131820547;
        public static final int facebook_people_shares = 2131820548;
        public static final int feature_recently_played_hours = 2131820549;
        public static final int feature_recently_played_minutes = 2131820550;
        public static final int feature_recently_played_seconds = 2131820551;
        private plurals() {}
    }

    public static final class raw {
        private raw() {}
    }

    public static final class string {
        public static final int action_example_1_format = 2131951643;
        public static final int action_example_2_format = 2131951644;
        public static final int action_example_3_format = 2131951645;
        public static final int action_example_app_format = 2131951646;
        public static final int action_play_command_format = 2131951649;
        public static final int app_disabled_message = 2131951653;
        public static final int app_name = 2131951654;
        public static final int app_no_config = 2131951655;
        public static final int app_update_available_message = 2131951656;
        public static final int app_update_continue = 2131951657;
        public static final int app_update_get_update = 2131951658;
        public static final int app_update_required_message = 2131951659;
        public static final int aptivada_login_failed = 2131951661;
        public static final int aptivada_login_no_name = 2131951662;
        public static final int aptivada_reset_password_message = 2131951663;
        public static final int aptivada_reset_password_title = 2131951664;
        public static final int audio_could_not_start_download = 2131951668;
        public static final int audio_download = 2131951669;
        public static final int audio_download_cancel_confirmation = 2131951670;
        public static final int audio_download_delete_confirmation = 2131951671;
        public static final int audio_download_no_network = 2131951672;
        public static final int audio_download_storage_unavailable = 2131951673;
        public static final int audio_downloaded = 2131951674;
        public static final int audio_error_initializing = 2131951675;
        public static final int auto_no_matching_content_format = 2131951677;
        public static final int drawer_close = 2131951743;
        public static final int drawer_open = 2131951744;
        public static final int facebook_confirm_delete_comment = 2131951760;
        public static final int facebook_delete_comment_failed = 2131951762;
        public static final int facebook_does_not_allow_posts_format = 2131951763;
        public static final int facebook_just_now = 2131951765;
        public static final int facebook_like = 2131951766;
        public static final int facebook_post_failed = 2131951773;
        public static final int facebook_post_posted = 2131951775;
        public static final int facebook_post_to = 2131951776;
        public static final int facebook_post_to_format = 2131951777;
        public static final int facebook_unlike = 2131951780;
        public static final int facebook_user_image_url_format = 2131951782;
        public static final int facebook_you_like = 2131951785;
        public static final int feature_alarm_every_day = 2131951791;
        public static final int feature_alarm_one_day_format = 2131951792;
        public static final int feature_alarm_repeat = 2131951793;
        public static final int feature_alarm_repeat_never = 2131951794;
        public static final int feature_alarm_set_time = 2131951795;
        public static final int feature_alarm_sound = 2131951796;
        public static final int feature_alarm_two_days_format = 2131951797;
        public static final int feature_alarm_weekdays = 2131951798;
        public static final int feature_alarm_weekends = 2131951799;
        public static final int feature_app_settings_description_autoplay_audio = 2131951802;
        public static final int feature_app_settings_description_autoplay_video = 2131951803;
        public static final int feature_app_settings_description_autostart = 2131951804;
        public static final int feature_app_settings_description_google_privacy = 2131951805;
        public static final int feature_app_settings_description_playback_quality = 2131951807;
        public static final int feature_app_settings_description_push_notifications = 2131951808;
        public static final int feature_app_settings_description_push_subscriptions = 2131951809;
        public static final int feature_app_settings_description_remember_last_stream = 2131951811;
        public static final int feature_app_settings_description_weather = 2131951812;
        public static final int feature_app_settings_description_weather_unit = 2131951813;
        public static final int feature_app_settings_email = 2131951814;
        public static final int feature_app_settings_email_message_format = 2131951815;
        public static final int feature_app_settings_email_subject_format = 2131951816;
        public static final int feature_app_settings_name_autoplay_audio = 2131951818;
        public static final int feature_app_settings_name_autoplay_video = 2131951819;
        public static final int feature_app_settings_name_autostart = 2131951820;
        public static final int feature_app_settings_name_google_privacy = 2131951821;
        public static final int feature_app_settings_name_playback_quality = 2131951823;
        public static final int feature_app_settings_name_push_notifications = 2131951824;
        public static final int feature_app_settings_name_push_subscriptions = 2131951825;
        public static final int feature_app_settings_name_remember_last_stream = 2131951827;
        public static final int feature_app_settings_name_weather = 2131951828;
        public static final int feature_app_settings_name_weather_unit = 2131951829;
        public static final int feature_app_settings_push_subscriptions_value = 2131951832;
        public static final int feature_app_settings_version_format = 2131951835;
        public static final int feature_app_settings_weather_unit_c = 2131951836;
        public static final int feature_app_settings_weather_unit_f = 2131951838;
        public static final int feature_audio_player_buffering = 2131951841;
        public static final int feature_audio_player_buy = 2131951842;
        public static final int feature_audio_player_connecting = 2131951843;
        public static final int feature_audio_player_info = 2131951845;
        public static final int feature_audio_player_pelrorio_disabled_message = 2131951846;
        public static final int feature_audio_player_pelrorio_disabled_negative = 2131951847;
        public static final int feature_audio_player_pelrorio_disabled_positive = 2131951848;
        public static final int feature_audio_player_pelrorio_disabled_title = 2131951849;
        public static final int feature_audio_player_pelrorio_permission_message = 2131951850;
        public static final int feature_audio_player_pelrorio_permission_negative = 2131951851;
        public static final int feature_audio_player_pelrorio_permission_positive = 2131951852;
        public static final int feature_audio_player_pelrorio_permission_title = 2131951853;
        public static final int feature_audio_player_mute = 2131951854;
        public static final int feature_audio_player_select_stream = 2131951858;
        public static final int feature_audio_player_share_song_format = 2131951860;
        public static final int feature_audio_player_song_name_format = 2131951861;
        public static final int feature_audio_player_triton_preroll_host_format = 2131951862;
        public static final int feature_audio_player_voice = 2131951863;
        public static final int feature_banner_ad_no_activity = 2131951865;
        public static final int feature_call_phone_number_no_dial = 2131951868;
        public static final int feature_feed_downloads = 2131951871;
        public static final int feature_feed_empty = 2131951872;
        public static final int feature_feed_favorites = 2131951874;
        public static final int feature_feed_no_activity = 2131951877;
        public static final int feature_feed_speed_1x = 2131951880;
        public static final int feature_feed_speed_2x = 2131951881;
        public static final int feature_form_to_email_missing_message = 2131951883;
        public static final int feature_form_to_email_missing_title = 2131951884;
        public static final int feature_location_directory_distance_kilometers_format = 2131951890;
        public static final int feature_location_directory_distance_miles_format = 2131951891;
        public static final int feature_location_directory_info_window_distance_format = 2131951892;
        public static final int feature_location_directory_list = 2131951893;
        public static final int feature_location_directory_location_error = 2131951894;
        public static final int feature_location_directory_location_not_found = 2131951895;
        public static final int feature_location_directory_map = 2131951897;
        public static final int feature_location_directory_needs_permission_format = 2131951898;
        public static final int feature_location_directory_no_items_found = 2131951899;
        public static final int feature_record_audio_error = 2131951906;
        public static final int feature_record_audio_item_duration_format = 2131951907;
        public static final int feature_record_audio_item_name_format = 2131951908;
        public static final int feature_record_audio_no_permission = 2131951909;
        public static final int feature_record_audio_no_permission_short = 2131951910;
        public static final int feature_record_audio_permission_settings = 2131951911;
        public static final int feature_record_media_camera_unavailable = 2131951919;
        public static final int feature_record_media_capture_error = 2131951920;
        public static final int feature_record_media_file_error = 2131951921;
        public static final int feature_record_media_gallery_unavailable = 2131951923;
        public static final int feature_record_media_no_permission = 2131951924;
        public static final int feature_record_media_not_chosen = 2131951925;
        public static final int feature_record_media_pick_error = 2131951929;
        public static final int feature_record_media_picture_or_video = 2131951930;
        public static final int feature_send_email_choose = 2131951937;
        public static final int feature_sleep_timer_close = 2131951938;
        public static final int feature_sleep_timer_notification_channel_description = 2131951939;
        public static final int feature_sleep_timer_notification_channel_id = 2131951940;
        public static final int feature_sleep_timer_notification_channel_name = 2131951941;
        public static final int feature_sleep_timer_notification_format = 2131951942;
        public static final int feature_sleep_timer_notification_less_than_one = 2131951943;
        public static final int feature_sleep_timer_off = 2131951944;
        public static final int feature_sleep_timer_on = 2131951945;
        public static final int feature_sleep_timer_remaining_format = 2131951946;
        public static final int feature_sleep_timer_remaining_less_than_one = 2131951947;
        public static final int feature_sleep_timer_title = 2131951948;
        public static final int feature_sms_phone_number_no_activity = 2131951949;
        public static final int feature_soundcloud_favorite_added = 2131951950;
        public static final int feature_soundcloud_info_format = 2131951951;
        public static final int feature_soundcloud_playlist_uri_format = 2131951952;
        public static final int feature_soundcloud_time_format = 2131951956;
        public static final int feature_soundcloud_unable_to_authenticate = 2131951957;
        public static final int feature_soundcloud_unable_to_favorite = 2131951958;
        public static final int feature_sports_ticker_final = 2131951959;
        public static final int feature_sports_ticker_pregame_format = 2131951960;
        public static final int feature_time_feed_date_no_day_format = 2131951961;
        public static final int feature_time_feed_date_with_day_format = 2131951962;
        public static final int feature_time_feed_date_with_day_no_stop_format = 2131951963;
        public static final int feature_web_link_no_activity = 2131951966;
        public static final int firebase_ad_click_event = 2131951968;
        public static final int firebase_alarm_set_attribute_time_of_day = 2131951969;
        public static final int firebase_alarm_set_event = 2131951970;
        public static final int firebase_android_auto_connected = 2131951971;
        public static final int firebase_android_auto_disconnected = 2131951972;
        public static final int firebase_android_auto_play_audio = 2131951973;
        public static final int firebase_android_auto_play_stream = 2131951974;
        public static final int firebase_android_auto_started = 2131951975;
        public static final int firebase_android_auto_stopped = 2131951976;
        public static final int firebase_button_click_event = 2131951977;
        public static final int firebase_download_click_attribute_number_of_downloads = 2131951978;
        public static final int firebase_download_click_event = 2131951979;
        public static final int firebase_image_click_event = 2131951980;
        public static final int firebase_menu_click_event = 2131951981;
        public static final int firebase_panel_click_attribute_index = 2131951982;
        public static final int firebase_panel_click_event = 2131951983;
        public static final int firebase_player_tune_genie = 2131951984;
        public static final int firebase_registration_log_in_email = 2131951985;
        public static final int firebase_registration_log_in_facebook = 2131951986;
        public static final int firebase_registration_log_in_google = 2131951987;
        public static final int firebase_registration_log_in_twitter = 2131951988;
        public static final int firebase_registration_remind = 2131951989;
        public static final int firebase_registration_skip = 2131951990;
        public static final int firebase_stream_attribute_connection = 2131951991;
        public static final int firebase_stream_attribute_name = 2131951992;
        public static final int firebase_stream_restart_event = 2131951993;
        public static final int firebase_stream_start_event = 2131951994;
        public static final int firebase_stream_stop_event = 2131951995;
        public static final int ga_action_android_auto_connected = 2131951996;
        public static final int ga_action_android_auto_disconnected = 2131951997;
        public static final int ga_action_android_auto_play_audio = 2131951998;
        public static final int ga_action_android_auto_play_stream = 2131951999;
        public static final int ga_action_android_auto_started = 2131952000;
        public static final int ga_action_android_auto_stopped = 2131952001;
        public static final int ga_action_download_content = 2131952002;
        public static final int ga_action_player_tune_genie = 2131952003;
        public static final int ga_action_registration_log_in_email = 2131952004;
        public static final int ga_action_registration_log_in_facebook = 2131952005;
        public static final int ga_action_registration_log_in_google = 2131952006;
        public static final int ga_action_registration_log_in_twitter = 2131952007;
        public static final int ga_action_registration_remind = 2131952008;
        public static final int ga_action_registration_skip = 2131952009;
        public static final int ga_action_set_alarm = 2131952010;
        public static final int ga_action_stream_play = 2131952011;
        public static final int ga_action_stream_restart = 2131952012;
        public static final int ga_action_stream_stop = 2131952013;
        public static final int ga_category_ad = 2131952014;
        public static final int ga_category_android_auto = 2131952015;
        public static final int ga_category_button = 2131952016;
        public static final int ga_category_image = 2131952017;
        public static final int ga_category_menu = 2131952018;
        public static final int ga_category_other = 2131952019;
        public static final int ga_category_panel = 2131952020;
        public static final int ga_category_player = 2131952021;
        public static final int ga_category_registration = 2131952022;
        public static final int ga_category_stream = 2131952023;
        public static final int ga_label_alarm_time_of_day = 2131952024;
        public static final int ga_label_download_number_of_downloads = 2131952025;
        public static final int ga_label_panel_index = 2131952026;
        public static final int ga_label_stream_connection = 2131952027;
        public static final int ga_label_stream_name = 2131952028;
        public static final int gigya_email_from_google_format = 2131952029;
        public static final int gigya_email_from_twitter_format = 2131952030;
        public static final int gigya_pending_verification = 2131952033;
        public static final int gigya_signup_no_name = 2131952036;
        public static final int oauth_permission_denied = 2131952156;
        public static final int oauth_refresh_failed = 2131952157;
        public static final int oauth_token_failed = 2131952158;
        public static final int playback_quality_default_long = 2131952171;
        public static final int playback_quality_default_short = 2131952172;
        public static final int playback_quality_high_long = 2131952173;
        public static final int playback_quality_high_short = 2131952174;
        public static final int playback_quality_low_long = 2131952175;
        public static final int playback_quality_low_short = 2131952176;
        public static final int playback_quality_prompt = 2131952177;
        public static final int preroll_dialog_close = 2131952178;
        public static final int settings_auto_default_item_name = 2131952190;
        public static final int settings_user_agent_format = 2131952193;
        public static final int settings_weather_api_key = 2131952194;
        public static final int share_chooser = 2131952196;
        public static final int share_email_subject_format = 2131952199;
        public static final int share_text_format = 2131952202;
        public static final int triton_authtoken_format = 2131952207;
        public static final int triton_club_url = 2131952208;
        public static final int triton_clubhouse_go_to_format = 2131952209;
        public static final int triton_create_failed = 2131952213;
        public static final int triton_email_from_facebook_format = 2131952214;
        public static final int triton_facebook_failed = 2131952215;
        public static final int triton_get_station_info_error = 2131952217;
        public static final int triton_invalid_login = 2131952218;
        public static final int triton_loading = 2131952219;
        public static final int triton_login_invalid_email = 2131952222;
        public static final int triton_login_no_password = 2131952223;
        public static final int triton_recover_failed = 2131952229;
        public static final int triton_recover_not_sent = 2131952230;
        public static final int triton_recover_password_message = 2131952231;
        public static final int triton_recover_password_title = 2131952232;
        public static final int triton_recover_sent_message = 2131952233;
        public static final int triton_recover_sent_title = 2131952234;
        public static final int triton_send_password_button = 2131952236;
        public static final int triton_signup_invalid_zipcode = 2131952244;
        public static final int triton_signup_no_birthday = 2131952246;
        public static final int triton_signup_passwords_not_equal = 2131952247;
        public static final int triton_signup_receive_news_format = 2131952248;
        public static final int triton_welcome_format = 2131952254;
        public static final int twitter_choose_handle = 2131952255;
        public static final int twitter_hashtag_url_format = 2131952258;
        public static final int twitter_mention_url_format = 2131952259;
        public static final int twitter_tweet_url_format = 2131952266;
        public static final int video_auto_play_off = 2131952340;
        public static final int video_auto_play_on = 2131952341;
        public static final int video_default_time = 2131952342;
        public static final int video_error_initializing = 2131952343;
        public static final int wallaby_api_version = 2131952350;
        public static final int wallaby_appconfig_endpoint_format = 2131952351;
        public static final int wallaby_key = 2131952352;
        public static final int wallaby_library_name = 2131952353;
        public static final int wallaby_library_version = 2131952354;
        public static final int wallaby_library_version_format = 2131952355;
        public static final int wallaby_secret = 2131952356;
        public static final int wallaby_server = 2131952357;
        public static final int wallaby_version_code = 2131952358;
        public static final int weather_api_endpoint_format = 2131952359;
        public static final int weather_change_settings = 2131952360;
        public static final int weather_getting_location = 2131952361;
        public static final int weather_getting_location_full = 2131952362;
        public static final int weather_image_link_format = 2131952363;
        public static final int weather_location_settings = 2131952364;
        public static final int weather_needs_permission_format = 2131952365;
        public static final int weather_temperature_celsius_format = 2131952366;
        public static final int weather_temperature_format = 2131952367;
        public static final int weather_temperature_format_full = 2131952368;
        private string() {}
    }

    public static final class style {
        private style() {}
    }

    public static final class styleable {
        public static final int CircleNetworkImageView_cniv_border_color = 0;
        public static final int CircleNetworkImageView_cniv_border_overlay = 1;
        public static final int CircleNetworkImageView_cniv_border_width = 2;
        public static final int[] ActionBar;
        public static final int[] ActionBarLayout;
        public static final int[] ActionMenuItemView;
        public static final int[] ActionMenuView;
        public static final int[] ActionMode;
        public static final int[] ActivityChooserView;
        public static final int[] AdsAttrs;
        public static final int[] AirshipWebView;
        public static final int[] AlertDialog;
        public static final int[] AnimatedStateListDrawableCompat;
        public static final int[] AnimatedStateListDrawableItem;
        public static final int[] AnimatedStateListDrawableTransition;
        public static final int[] AppBarLayout;
        public static final int[] AppBarLayoutStates;
        public static final int[] AppBarLayout_Layout;
        public static final int[] AppCompatEmojiHelper;
        public static final int[] AppCompatImageView;
        public static final int[] AppCompatSeekBar;
        public static final int[] AppCompatTextHelper;
        public static final int[] AppCompatTextView;
        public static final int[] AppCompatTheme;
        public static final int[] Badge;
        public static final int[] BaseProgressIndicator;
        public static final int[] BottomAppBar;
        public static final int[] BottomNavigationView;
        public static final int[] BottomSheetBehavior_Layout;
        public static final int[] ButtonBarLayout;
        public static final int[] Capability;
        public static final int[] CardView;
        public static final int[] Carousel;
        public static final int[] CheckedTextView;
        public static final int[] Chip;
        public static final int[] ChipGroup;
        public static final int[] CircleNetworkImageView;
        public static final int[] CirclePageIndicator;
        public static final int[] CircularProgressIndicator;
        public static final int[] ClockFaceView;
        public static final int[] ClockHandView;
        public static final int[] CollapsingToolbarLayout;
        public static final int[] CollapsingToolbarLayout_Layout;
        public static final int[] ColorStateListItem;
        public static final int[] CompoundButton;
        public static final int[] Constraint;
        public static final int[] ConstraintLayout_Layout;
        public static final int[] ConstraintLayout_ReactiveGuide;
        public static final int[] ConstraintLayout_placeholder;
        public static final int[] ConstraintOverride;
        public static final int[] ConstraintSet;
        public static final int[] CoordinatorLayout;
        public static final int[] CoordinatorLayout_Layout;
        public static final int[] CustomAttribute;
        public static final int[] DrawerArrowToggle;
        public static final int[] DrawerLayout;
        public static final int[] ExtendedFloatingActionButton;
        public static final int[] ExtendedFloatingActionButton_Behavior_Layout;
        public static final int[] FloatingActionButton;
        public static final int[] FloatingActionButton_Behavior_Layout;
        public static final int[] FlowLayout;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int[] ForegroundLinearLayout;
        public static final int[] Fragment;
        public static final int[] FragmentContainerView;
        public static final int[] GradientColor;
        public static final int[] GradientColorItem;
        public static final int[] ImageFilterView;
        public static final int[] Insets;
        public static final int[] KeyAttribute;
        public static final int[] KeyCycle;
        public static final int[] KeyFrame;
        public static final int[] KeyFramesAcceleration;
        public static final int[] KeyFramesVelocity;
        public static final int[] KeyPosition;
        public static final int[] KeyTimeCycle;
        public static final int[] KeyTrigger;
        public static final int[] Layout;
        public static final int[] LinePageIndicator;
        public static final int[] LinearLayoutCompat;
        public static final int[] LinearLayoutCompat_Layout;
        public static final int[] LinearProgressIndicator;
        public static final int[] ListPopupWindow;
        public static final int[] LoadingImageView;
        public static final int[] MapAttrs;
        public static final int[] MaterialAlertDialog;
        public static final int[] MaterialAlertDialogTheme;
        public static final int[] MaterialAutoCompleteTextView;
        public static final int[] MaterialButton;
        public static final int[] MaterialButtonToggleGroup;
        public static final int[] MaterialCalendar;
        public static final int[] MaterialCalendarItem;
        public static final int[] MaterialCardView;
        public static final int[] MaterialCheckBox;
        public static final int[] MaterialCheckBoxStates;
        public static final int[] MaterialDivider;
        public static final int[] MaterialRadioButton;
        public static final int[] MaterialShape;
        public static final int[] MaterialSwitch;
        public static final int[] MaterialTextAppearance;
        public static final int[] MaterialTextView;
        public static final int[] MaterialTimePicker;
        public static final int[] MaterialToolbar;
        public static final int[] MenuGroup;
        public static final int[] MenuItem;
        public static final int[] MenuView;
        public static final int[] MessageCenter;
        public static final int[] MockView;
        public static final int[] Motion;
        public static final int[] MotionEffect;
        public static final int[] MotionHelper;
        public static final int[] MotionLabel;
        public static final int[] MotionLayout;
        public static final int[] MotionScene;
        public static final int[] MotionTelltales;
        public static final int[] NavigationBarActiveIndicator;
        public static final int[] NavigationBarView;
        public static final int[] NavigationRailView;
        public static final int[] NavigationView;
        public static final int[] OnClick;
        public static final int[] OnSwipe;
        public static final int[] PopupWindow;
        public static final int[] PopupWindowBackgroundState;
        public static final int[] PropertySet;
        public static final int[] RadialViewGroup;
        public static final int[] RangeSlider;
        public static final int[] RecycleListView;
        public static final int[] RecyclerView;
        public static final int[] ScrimInsetsFrameLayout;
        public static final int[] ScrollingViewBehavior_Layout;
        public static final int[] SearchBar;
        public static final int[] SearchView;
        public static final int[] ShapeAppearance;
        public static final int[] ShapeableImageView;
        public static final int[] SideSheetBehavior_Layout;
        public static final int[] SignInButton;
        public static final int[] Slider;
        public static final int[] Snackbar;
        public static final int[] SnackbarLayout;
        public static final int[] Spinner;
        public static final int[] State;
        public static final int[] StateListDrawable;
        public static final int[] StateListDrawableItem;
        public static final int[] StateSet;
        public static final int[] States;
        public static final int[] SwipeRefreshLayout;
        public static final int[] SwitchCompat;
        public static final int[] SwitchMaterial;
        public static final int[] TabItem;
        public static final int[] TabLayout;
        public static final int[] TextAppearance;
        public static final int[] TextEffects;
        public static final int[] TextInputEditText;
        public static final int[] TextInputLayout;
        public static final int[] Theme;
        public static final int[] ThemeEnforcement;
        public static final int[] TitlePageIndicator;
        public static final int[] Toolbar;
        public static final int[] Tooltip;
        public static final int[] Transform;
        public static final int[] Transition;
        public static final int[] UnderlinePageIndicator;
        public static final int[] UrbanAirshipActionButton;
        public static final int[] UrbanAirshipInAppButtonLayout;
        public static final int[] UrbanAirshipLayout;
        public static final int[] Variant;
        public static final int[] View;
        public static final int[] ViewBackgroundHelper;
        public static final int[] ViewPager2;
        public static final int[] ViewPagerIndicator;
        public static final int[] ViewStubCompat;
        public static final int[] ViewTransition;
        public static final int[] com_facebook_like_view;
        public static final int[] com_facebook_login_view;
        public static final int[] com_facebook_profile_picture_view;
        public static final int[] include;

        static {
            ActionBar = new int[] {
                2130968651, 2130968658, 2130968659, 2130968922, 2130968923, 2130968924, 2130968925,
                2130968926, 2130968927, 2130968968, 2130968987, 2130968988, 2130969020, 2130969149, 2130969157,
                2130969163, 2130969164, 2130969168, 2130969187, 2130969209, 2130969341, 2130969486, 2130969537,
                2130969544, 2130969545, 2130969668, 2130969672, 2130969806, 2130969821
            };
            ActionBarLayout = new int[] {
                16842931
            };
            ActionMenuItemView = new int[] {
                16843071
            };
            ActionMenuView = new int[] { };
            ActionMode = new int[] {
                2130968651, 2130968658, 2130968820, 2130969149, 2130969672, 2130969821
            };
            ActivityChooserView = new int[] {
                2130969047, 2130969193
            };
            AdsAttrs = new int[] {
                2130968616, 2130968617, 2130968618
            };
            AirshipWebView = new int[] {
                2130969429
            };
            AlertDialog = new int[] {
                16842994, 2130968726, 2130968729, 2130969329, 2130969330, 2130969482, 2130969611,
                2130969619
            };
            AnimatedStateListDrawableCompat = new int[] {
                16843036, 16843156, 16843157, 16843158, 16843532, 16843533
            };
            AnimatedStateListDrawableItem = new int[] {
                16842960, 16843161
            };
            AnimatedStateListDrawableTransition = new int[] {
                16843161, 16843849, 16843850, 16843851
            };
            AppBarLayout = new int[] {
                16842964, 16843919, 16844096, 2130969020, 2130969048, 2130969316, 2130969317,
                2130969318, 2130969658
            };
            AppBarLayoutStates = new int[] {
                2130969649, 2130969650, 2130969654, 2130969655
            };
            AppBarLayout_Layout = new int[] {
                2130969312, 2130969313, 2130969314
            };
            AppCompatEmojiHelper = new int[] { };
            AppCompatImageView = new int[] {
                16843033, 2130969638, 2130969803, 2130969804
            };
            AppCompatSeekBar = new int[] {
                16843074, 2130969797, 2130969798, 2130969799
            };
            AppCompatTextHelper = new int[] {
                16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
            };
            AppCompatTextView = new int[] {
                16842804, 2130968644, 2130968645, 2130968646, 2130968647, 2130968648,
                2130969000, 2130969001, 2130969002, 2130969003, 2130969005, 2130969006, 2130969007, 2130969008,
                2130969024, 2130969084, 2130969120, 2130969129, 2130969237, 2130969320, 2130969715, 2130969770
            };
            AppCompatTheme = new int[] {
                16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582,
                2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590,
                2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
                2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
                2130968608, 2130968609, 2130968610, 2130968615, 2130968620, 2130968621, 2130968622, 2130968623,
                2130968642, 2130968699, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968731,
                2130968732, 2130968766, 2130968777, 2130968836, 2130968837, 2130968838, 2130968840, 2130968841,
                2130968842, 2130968843, 2130968868, 2130968870, 2130968892, 2130968937, 2130968984, 2130968985,
                2130968986, 2130968990, 2130968995, 2130969013, 2130969014, 2130969017, 2130969018, 2130969019,
                2130969163, 2130969181, 2130969325, 2130969326, 2130969327, 2130969328, 2130969331, 2130969332,
                2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969514,
                2130969515, 2130969516, 2130969536, 2130969538, 2130969552, 2130969555, 2130969556, 2130969557,
                2130969582, 2130969583, 2130969584, 2130969585, 2130969630, 2130969631, 2130969680, 2130969738,
                2130969740, 2130969741, 2130969742, 2130969744, 2130969745, 2130969746, 2130969747, 2130969758,
                2130969759, 2130969824, 2130969825, 2130969827, 2130969828, 2130969881, 2130969901, 2130969902,
                2130969903, 2130969904, 2130969905, 2130969906, 2130969907, 2130969908, 2130969909, 2130969910
            };
            Badge = new int[] {
                2130968640, 2130968652, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666,
                2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675,
                2130968676, 2130968677, 2130968678, 2130969165, 2130969166, 2130969236, 2130969401, 2130969405,
                2130969492, 2130969494, 2130969879, 2130969880
            };
            BaseProgressIndicator = new int[] {
                16843065, 2130969154, 2130969188, 2130969425, 2130969604, 2130969606,
                2130969837, 2130969840, 2130969845
            };
            BottomAppBar = new int[] {
                2130968619, 2130968660, 2130969020, 2130969066, 2130969067, 2130969068, 2130969069,
                2130969070, 2130969071, 2130969072, 2130969158, 2130969410, 2130969485, 2130969505, 2130969507,
                2130969508, 2130969567
            };
            BottomNavigationView = new int[] {
                16843072, 2130968912, 2130969203, 2130969591, 2130969599
            };
            BottomSheetBehavior_Layout = new int[] {
                16843039, 16843040, 16843840, 2130968660, 2130968685, 2130968686,
                2130968687, 2130968688, 2130968689, 2130968691, 2130968692, 2130968693, 2130968694, 2130969143,
                2130969348, 2130969349, 2130969350, 2130969505, 2130969507, 2130969508, 2130969512, 2130969591,
                2130969599, 2130969603
            };
            ButtonBarLayout = new int[] {
                2130968624
            };
            Capability = new int[] {
                2130969551, 2130969602
            };
            CardView = new int[] {
                16843071, 16843072, 2130968742, 2130968743, 2130968744, 2130968746, 2130968747,
                2130968748, 2130968928, 2130968929, 2130968931, 2130968932, 2130968934
            };
            Carousel = new int[] {
                2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756,
                2130968757, 2130968758, 2130968759
            };
            CheckedTextView = new int[] {
                16843016, 2130968763, 2130968764, 2130968765
            };
            Chip = new int[] {
                16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968769,
                2130968770, 2130968774, 2130968775, 2130968778, 2130968779, 2130968780, 2130968782, 2130968783,
                2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968793, 2130968794, 2130968795,
                2130968797, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819,
                2130969036, 2130969155, 2130969169, 2130969173, 2130969569, 2130969591, 2130969599, 2130969608,
                2130969760, 2130969775
            };
            ChipGroup = new int[] {
                2130968768, 2130968789, 2130968790, 2130968791, 2130969588, 2130969620, 2130969621
            };
            CircleNetworkImageView = new int[] {
                2130968821, 2130968822, 2130968823
            };
            CirclePageIndicator = new int[] {
                16842948, 16842964, 2130968761, 2130969083, 2130969513, 2130969553,
                2130969627, 2130969660, 2130969661
            };
            CircularProgressIndicator = new int[] {
                2130969189, 2130969191, 2130969192
            };
            ClockFaceView = new int[] {
                2130968809, 2130968812
            };
            ClockHandView = new int[] {
                2130968810, 2130969379, 2130969589
            };
            CollapsingToolbarLayout = new int[] {
                2130968827, 2130968828, 2130968829, 2130968935, 2130969050, 2130969051,
                2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969065, 2130969137,
                2130969404, 2130969576, 2130969578, 2130969659, 2130969806, 2130969808, 2130969809, 2130969817,
                2130969820, 2130969823
            };
            CollapsingToolbarLayout_Layout = new int[] {
                2130969250, 2130969251
            };
            ColorStateListItem = new int[] {
                16843173, 16843551, 16844359, 2130968625, 2130969232
            };
            CompoundButton = new int[] {
                16843015, 2130968723, 2130968733, 2130968734
            };
            Constraint = new int[] {
                16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
                16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555,
                16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130968629, 2130968632, 2130968680, 2130968681, 2130968682, 2130968762, 2130968917, 2130968918,
                2130968999, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106,
                2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969114, 2130969115,
                2130969116, 2130969117, 2130969118, 2130969145, 2130969252, 2130969253, 2130969254, 2130969255,
                2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263,
                2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271,
                2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279,
                2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287,
                2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
                2130969296, 2130969297, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304,
                2130969305, 2130969306, 2130969307, 2130969310, 2130969315, 2130969476, 2130969477, 2130969522,
                2130969529, 2130969534, 2130969546, 2130969547, 2130969548, 2130969848, 2130969850, 2130969852,
                2130969886
            };
            ConstraintLayout_Layout = new int[] {
                16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972,
                16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
                16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968680,
                2130968681, 2130968682, 2130968762, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805,
                2130968914, 2130968917, 2130968918, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104,
                2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112,
                2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969145, 2130969244, 2130969252,
                2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260,
                2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268,
                2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276,
                2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284,
                2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292,
                2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969299, 2130969300, 2130969301,
                2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969310, 2130969311,
                2130969315
            };
            ConstraintLayout_ReactiveGuide = new int[] {
                2130969558, 2130969559, 2130969560, 2130969561
            };
            ConstraintLayout_placeholder = new int[] {
                2130968920, 2130969533
            };
            ConstraintOverride = new int[] {
                16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
                16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
                16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
                2130968629, 2130968632, 2130968680, 2130968681, 2130968682, 2130968762, 2130968917, 2130968999,
                2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107,
                2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969114, 2130969115, 2130969116,
                2130969117, 2130969118, 2130969145, 2130969252, 2130969253, 2130969254, 2130969258, 2130969262,
                2130969263, 2130969264, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272,
                2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969281, 2130969286,
                2130969287, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296,
                2130969297, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305,
                2130969306, 2130969307, 2130969310, 2130969315, 2130969476, 2130969477, 2130969478, 2130969522,
                2130969529, 2130969534, 2130969546, 2130969547, 2130969548, 2130969848, 2130969850, 2130969852,
                2130969886
            };
            ConstraintSet = new int[] {
                16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001,
                16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553,
                16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
                16843840, 2130968629, 2130968632, 2130968680, 2130968681, 2130968682, 2130968762, 2130968913,
                2130968917, 2130968918, 2130968983, 2130968999, 2130969100, 2130969101, 2130969102, 2130969103,
                2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111,
                2130969112, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969145, 2130969252,
                2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260,
                2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268,
                2130969269, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277,
                2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285,
                2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969294,
                2130969295, 2130969296, 2130969297, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303,
                2130969304, 2130969305, 2130969306, 2130969307, 2130969310, 2130969315, 2130969476, 2130969477,
                2130969522, 2130969529, 2130969534, 2130969548, 2130969850, 2130969852
            };
            CoordinatorLayout = new int[] {
                2130969231, 2130969657
            };
            CoordinatorLayout_Layout = new int[] {
                16842931, 2130969247, 2130969248, 2130969249, 2130969298, 2130969308,
                2130969309
            };
            CustomAttribute = new int[] {
                2130968639, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966,
                2130968967, 2130968969, 2130968970, 2130968971, 2130969423
            };
            DrawerArrowToggle = new int[] {
                2130968637, 2130968638, 2130968679, 2130968835, 2130969004, 2130969141,
                2130969629, 2130969781
            };
            DrawerLayout = new int[] {
                2130969020
            };
            ExtendedFloatingActionButton = new int[] {
                2130968826, 2130969020, 2130969058, 2130969059, 2130969155,
                2130969608, 2130969612
            };
            ExtendedFloatingActionButton_Behavior_Layout = new int[] {
                2130968683, 2130968684
            };
            FloatingActionButton = new int[] {
                16842766, 2130968660, 2130968661, 2130968698, 2130969020, 2130969036,
                2130969073, 2130969074, 2130969155, 2130969167, 2130969403, 2130969543, 2130969569, 2130969591,
                2130969599, 2130969608, 2130969874
            };
            FloatingActionButton_Behavior_Layout = new int[] {
                2130968683
            };
            FlowLayout = new int[] {
                2130969220, 2130969322
            };
            FontFamily = new int[] {
                2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127
            };
            FontFamilyFont = new int[] {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130969119, 2130969128,
                2130969129, 2130969130, 2130969857
            };
            ForegroundLinearLayout = new int[] {
                16843017, 16843264, 2130969139
            };
            Fragment = new int[] {
                16842755, 16842960, 16842961
            };
            FragmentContainerView = new int[] {
                16842755, 16842961
            };
            GradientColor = new int[] {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051
            };
            GradientColorItem = new int[] {
                16843173, 16844052
            };
            ImageFilterView = new int[] {
                2130968627, 2130968695, 2130968717, 2130968936, 2130968957, 2130969182,
                2130969183, 2130969184, 2130969185, 2130969503, 2130969571, 2130969572, 2130969573, 2130969894
            };
            Insets = new int[] {
                2130969348, 2130969349, 2130969350, 2130969505, 2130969507, 2130969508, 2130969510,
                2130969512
            };
            KeyAttribute = new int[] {
                16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
                16843559, 16843560, 16843770, 16843840, 2130968961, 2130969140, 2130969476, 2130969478, 2130969848,
                2130969850, 2130969852
            };
            KeyCycle = new int[] {
                16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130968961, 2130969140, 2130969476, 2130969478, 2130969850, 2130969852,
                2130969896, 2130969897, 2130969898, 2130969899, 2130969900
            };
            KeyFrame = new int[] { };
            KeyFramesAcceleration = new int[] { };
            KeyFramesVelocity = new int[] { };
            KeyPosition = new int[] {
                2130968961, 2130968999, 2130969140, 2130969229, 2130969478, 2130969522, 2130969524,
                2130969525, 2130969526, 2130969527, 2130969622, 2130969850
            };
            KeyTimeCycle = new int[] {
                16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
                16843770, 16843840, 2130968961, 2130969140, 2130969476, 2130969478, 2130969850, 2130969852,
                2130969895, 2130969896, 2130969897, 2130969898, 2130969899
            };
            KeyTrigger = new int[] {
                2130969140, 2130969478, 2130969479, 2130969480, 2130969495, 2130969497, 2130969498,
                2130969854, 2130969855, 2130969856, 2130969883, 2130969884, 2130969885
            };
            Layout = new int[] {
                16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
                2130968680, 2130968681, 2130968682, 2130968762, 2130968917, 2130968918, 2130969145, 2130969252,
                2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260,
                2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268,
                2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276,
                2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284,
                2130969285, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293,
                2130969294, 2130969295, 2130969296, 2130969297, 2130969299, 2130969300, 2130969301, 2130969302,
                2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969310, 2130969315, 2130969402,
                2130969407, 2130969424, 2130969428
            };
            LinePageIndicator = new int[] {
                16842964, 2130968761, 2130969142, 2130969323, 2130969587, 2130969661,
                2130969867
            };
            LinearLayoutCompat = new int[] {
                16842927, 16842948, 16843046, 16843047, 16843048, 2130968988, 2130968993,
                2130969408, 2130969607
            };
            LinearLayoutCompat_Layout = new int[] {
                16842931, 16842996, 16842997, 16843137
            };
            LinearProgressIndicator = new int[] {
                2130969186, 2130969190
            };
            ListPopupWindow = new int[] {
                16843436, 16843437
            };
            LoadingImageView = new int[] {
                2130968798, 2130969179, 2130969180
            };
            MapAttrs = new int[] {
                2130968628, 2130968652, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739,
                2130968740, 2130968741, 2130969239, 2130969240, 2130969241, 2130969242, 2130969340, 2130969345,
                2130969346, 2130969859, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865,
                2130969866, 2130969877, 2130969914
            };
            MaterialAlertDialog = new int[] {
                2130968653, 2130968654, 2130968655, 2130968656, 2130968660
            };
            MaterialAlertDialogTheme = new int[] {
                2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356
            };
            MaterialAutoCompleteTextView = new int[] {
                16843296, 16843916, 2130969012, 2130969615, 2130969616, 2130969617,
                2130969618
            };
            MaterialButton = new int[] {
                16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968660,
                2130968661, 2130968945, 2130969020, 2130969168, 2130969170, 2130969171, 2130969172, 2130969174,
                2130969175, 2130969569, 2130969591, 2130969599, 2130969660, 2130969661, 2130969822
            };
            MaterialButtonToggleGroup = new int[] {
                16842766, 2130968767, 2130969588, 2130969621
            };
            MaterialCalendar = new int[] {
                16843277, 2130968660, 2130968972, 2130968973, 2130968974, 2130968975,
                2130969491, 2130969554, 2130969911, 2130969912, 2130969913
            };
            MaterialCalendarItem = new int[] {
                16843191, 16843192, 16843193, 16843194, 2130969201, 2130969213, 2130969214,
                2130969221, 2130969222, 2130969227
            };
            MaterialCardView = new int[] {
                16843237, 2130968745, 2130968769, 2130968771, 2130968772, 2130968773,
                2130968774, 2130969569, 2130969591, 2130969599, 2130969651, 2130969660, 2130969661
            };
            MaterialCheckBox = new int[] {
                16843015, 2130968723, 2130968725, 2130968727, 2130968728, 2130968733,
                2130968760, 2130968776, 2130969037, 2130969044, 2130969876
            };
            MaterialCheckBoxStates = new int[] {
                2130969652, 2130969653
            };
            MaterialDivider = new int[] {
                2130968989, 2130968991, 2130968992, 2130968994, 2130969238
            };
            MaterialRadioButton = new int[] {
                2130968733, 2130969876
            };
            MaterialShape = new int[] {
                2130969591, 2130969599
            };
            MaterialSwitch = new int[] {
                2130969784, 2130969785, 2130969786, 2130969787, 2130969841, 2130969842,
                2130969843
            };
            MaterialTextAppearance = new int[] {
                16843958, 16844159, 2130969320
            };
            MaterialTextView = new int[] {
                16842804, 16844159, 2130969320
            };
            MaterialTimePicker = new int[] {
                2130968660, 2130968811, 2130969230
            };
            MaterialToolbar = new int[] {
                2130969342, 2130969344, 2130969485, 2130969669, 2130969807
            };
            MenuGroup = new int[] {
                16842766, 16842960, 16843156, 16843230, 16843231, 16843232
            };
            MenuItem = new int[] {
                16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
                16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968626,
                2130968921, 2130969174, 2130969175, 2130969493, 2130969605, 2130969830
            };
            MenuView = new int[] {
                16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969542,
                2130969662
            };
            MessageCenter = new int[] {
                2130969412, 2130969413, 2130969414, 2130969415, 2130969416, 2130969417,
                2130969418, 2130969419, 2130969421, 2130969422
            };
            MockView = new int[] {
                2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435
            };
            Motion = new int[] {
                2130968629, 2130968632, 2130968999, 2130969475, 2130969477, 2130969522, 2130969546,
                2130969547, 2130969548, 2130969850
            };
            MotionEffect = new int[] {
                2130969465, 2130969466, 2130969467, 2130969468, 2130969469, 2130969470, 2130969471,
                2130969472
            };
            MotionHelper = new int[] {
                2130969496, 2130969499
            };
            MotionLabel = new int[] {
                16842901, 16842902, 16842903, 16842904, 16842927, 16843087, 16843108, 16843692,
                16844085, 2130968696, 2130968697, 2130969574, 2130969753, 2130969754, 2130969755, 2130969756,
                2130969757, 2130969771, 2130969772, 2130969773, 2130969774, 2130969776, 2130969777, 2130969778,
                2130969779
            };
            MotionLayout = new int[] {
                2130968635, 2130968958, 2130969244, 2130969436, 2130969476, 2130969609
            };
            MotionScene = new int[] {
                2130968976, 2130969245
            };
            MotionTelltales = new int[] {
                2130969712, 2130969713, 2130969714
            };
            NavigationBarActiveIndicator = new int[] {
                16843093, 16843097, 16843173, 2130969347, 2130969591
            };
            NavigationBarView = new int[] {
                2130968614, 2130968660, 2130969020, 2130969199, 2130969200, 2130969205,
                2130969206, 2130969210, 2130969211, 2130969212, 2130969224, 2130969225, 2130969226, 2130969227,
                2130969235, 2130969409
            };
            NavigationRailView = new int[] {
                2130969148, 2130969208, 2130969411, 2130969505, 2130969510, 2130969512,
                2130969591, 2130969599
            };
            NavigationView = new int[] {
                16842931, 16842964, 16842973, 16843039, 2130968701, 2130968991, 2130968992,
                2130969010, 2130969020, 2130969148, 2130969200, 2130969202, 2130969204, 2130969205, 2130969206,
                2130969207, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218,
                2130969219, 2130969223, 2130969225, 2130969227, 2130969228, 2130969409, 2130969591, 2130969599,
                2130969663, 2130969664, 2130969665, 2130969666, 2130969831
            };
            OnClick = new int[] {
                2130968807, 2130969711
            };
            OnSwipe = new int[] {
                2130968641, 2130968996, 2130968997, 2130968998, 2130969319, 2130969398, 2130969406,
                2130969481, 2130969489, 2130969501, 2130969570, 2130969633, 2130969634, 2130969635, 2130969636,
                2130969637, 2130969833, 2130969834, 2130969835
            };
            PopupWindow = new int[] {
                16843126, 16843465, 2130969502
            };
            PopupWindowBackgroundState = new int[] {
                2130969648
            };
            PropertySet = new int[] {
                16842972, 16843551, 2130969286, 2130969476, 2130969886
            };
            RadialViewGroup = new int[] {
                2130969379
            };
            RangeSlider = new int[] {
                2130969426, 2130969878
            };
            RecycleListView = new int[] {
                2130969504, 2130969511
            };
            RecyclerView = new int[] {
                16842948, 16842987, 16842993, 2130969078, 2130969079, 2130969080, 2130969081,
                2130969082, 2130969246, 2130969568, 2130969628, 2130969639
            };
            ScrimInsetsFrameLayout = new int[] {
                2130969194
            };
            ScrollingViewBehavior_Layout = new int[] {
                2130968690
            };
            SearchBar = new int[] {
                16842804, 16843087, 16843088, 2130968660, 2130968977, 2130968979, 2130969020,
                2130969138, 2130969156, 2130969485, 2130969660, 2130969661, 2130969805
            };
            SearchView = new int[] {
                16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968630,
                2130968631, 2130968643, 2130968650, 2130968660, 2130968813, 2130968911, 2130968978, 2130969144,
                2130969148, 2130969156, 2130969176, 2130969243, 2130969549, 2130969550, 2130969579, 2130969580,
                2130969581, 2130969667, 2130969676, 2130969875, 2130969887
            };
            ShapeAppearance = new int[] {
                2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968946,
                2130968947, 2130968948, 2130968949, 2130968950
            };
            ShapeableImageView = new int[] {
                2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933,
                2130968934, 2130969591, 2130969599, 2130969660, 2130969661
            };
            SideSheetBehavior_Layout = new int[] {
                16843039, 16843040, 16843840, 2130968660, 2130968685, 2130968939,
                2130969591, 2130969599
            };
            SignInButton = new int[] {
                2130968730, 2130968876, 2130969575
            };
            Slider = new int[] {
                16842766, 16842788, 16843078, 16843486, 16843487, 2130969146, 2130969147, 2130969233,
                2130969234, 2130969427, 2130969782, 2130969783, 2130969788, 2130969789, 2130969790, 2130969794,
                2130969795, 2130969796, 2130969800, 2130969801, 2130969802, 2130969837, 2130969838, 2130969839,
                2130969844
            };
            Snackbar = new int[] {
                2130969624, 2130969625, 2130969626
            };
            SnackbarLayout = new int[] {
                16843039, 2130968612, 2130968633, 2130968657, 2130968660, 2130968661, 2130969020,
                2130969399, 2130969591, 2130969599
            };
            Spinner = new int[] {
                16842930, 16843126, 16843131, 16843362, 2130969537
            };
            State = new int[] {
                16842960, 2130968919
            };
            StateListDrawable = new int[] {
                16843036, 16843156, 16843157, 16843158, 16843532, 16843533
            };
            StateListDrawableItem = new int[] {
                16843161
            };
            StateSet = new int[] {
                2130968980
            };
            States = new int[] {
                2130969858
            };
            SwipeRefreshLayout = new int[] {
                2130969677
            };
            SwitchCompat = new int[] {
                16843044, 16843045, 16843074, 2130969610, 2130969632, 2130969678, 2130969679,
                2130969681, 2130969791, 2130969792, 2130969793, 2130969836, 2130969846, 2130969847
            };
            SwitchMaterial = new int[] {
                2130969876
            };
            TabItem = new int[] {
                16842754, 16842994, 16843087
            };
            TabLayout = new int[] {
                2130969682, 2130969683, 2130969684, 2130969685, 2130969686, 2130969687, 2130969688,
                2130969689, 2130969690, 2130969691, 2130969692, 2130969693, 2130969694, 2130969695, 2130969696,
                2130969697, 2130969698, 2130969699, 2130969700, 2130969701, 2130969702, 2130969703, 2130969705,
                2130969706, 2130969708, 2130969709, 2130969710
            };
            TextAppearance = new int[] {
                16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
                16843107, 16843108, 16843692, 16844165, 2130969120, 2130969129, 2130969715, 2130969770
            };
            TextEffects = new int[] {
                16842901, 16842902, 16842903, 16843087, 16843105, 16843106, 16843107, 16843108,
                16843692, 2130968696, 2130968697, 2130969761, 2130969771, 2130969772
            };
            TextInputEditText = new int[] {
                2130969765
            };
            TextInputLayout = new int[] {
                16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
                2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713,
                2130968714, 2130968715, 2130968716, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955,
                2130968956, 2130968959, 2130968960, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030,
                2130969031, 2130969032, 2130969033, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042,
                2130969043, 2130969045, 2130969046, 2130969049, 2130969150, 2130969151, 2130969152, 2130969153,
                2130969159, 2130969160, 2130969161, 2130969162, 2130969517, 2130969518, 2130969519, 2130969520,
                2130969521, 2130969530, 2130969531, 2130969532, 2130969539, 2130969540, 2130969541, 2130969591,
                2130969599, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647,
                2130969673, 2130969674, 2130969675
            };
            Theme = new int[] {
                2130969420
            };
            ThemeEnforcement = new int[] {
                16842804, 2130969034, 2130969035
            };
            TitlePageIndicator = new int[] {
                16842901, 16842904, 16842964, 2130968808, 2130969131, 2130969132, 2130969133,
                2130969134, 2130969135, 2130969136, 2130969321, 2130969586, 2130969587, 2130969816, 2130969832
            };
            Toolbar = new int[] {
                16842927, 16843072, 2130968724, 2130968824, 2130968825, 2130968922, 2130968923,
                2130968924, 2130968925, 2130968926, 2130968927, 2130969341, 2130969343, 2130969400, 2130969409,
                2130969483, 2130969484, 2130969537, 2130969668, 2130969670, 2130969671, 2130969806, 2130969810,
                2130969811, 2130969812, 2130969813, 2130969814, 2130969815, 2130969818, 2130969819
            };
            Tooltip = new int[] {
                16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968660
            };
            Transform = new int[] {
                16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
                16843560, 16843770, 16843840, 2130969848
            };
            Transition = new int[] {
                16842960, 2130968649, 2130968915, 2130968916, 2130969015, 2130969245, 2130969473,
                2130969522, 2130969640, 2130969849, 2130969851
            };
            UnderlinePageIndicator = new int[] {
                16842964, 2130969075, 2130969076, 2130969077, 2130969587
            };
            UrbanAirshipActionButton = new int[] {
                16842753, 16842754
            };
            UrbanAirshipInAppButtonLayout = new int[] {
                2130969869, 2130969872, 2130969873
            };
            UrbanAirshipLayout = new int[] {
                2130969870, 2130969871
            };
            Variant = new int[] {
                2130968919, 2130969563, 2130969564, 2130969565, 2130969566
            };
            View = new int[] {
                16842752, 16842970, 2130969506, 2130969509, 2130969780
            };
            ViewBackgroundHelper = new int[] {
                16842964, 2130968660, 2130968661
            };
            ViewPager2 = new int[] {
                16842948
            };
            ViewPagerIndicator = new int[] {
                2130969888, 2130969889, 2130969890, 2130969891, 2130969892, 2130969893
            };
            ViewStubCompat = new int[] {
                16842960, 16842994, 16842995
            };
            ViewTransition = new int[] {
                16842960, 2130968576, 2130968577, 2130968806, 2130969015, 2130969177, 2130969178,
                2130969473, 2130969478, 2130969500, 2130969522, 2130969590, 2130969849, 2130969868, 2130969882
            };
            com_facebook_like_view = new int[] {
                2130968897, 2130968899, 2130968900, 2130968906, 2130968907, 2130968909
            };
            com_facebook_login_view = new int[] {
                2130968898, 2130968902, 2130968903, 2130968904, 2130968905, 2130968910
            };
            com_facebook_profile_picture_view = new int[] {
                2130968901, 2130968908
            };
            include = new int[] {
                2130968914
            };
        }

        private styleable() {}
    }

    public static final class xml {
        private xml() {}
    }
}
