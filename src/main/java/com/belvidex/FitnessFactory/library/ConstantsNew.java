package com.belvidex.FitnessFactory.library;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mutable app-wide state and the request/result codes shared by screens (unlike Constants,
 * nothing here is a compile-time constant).
 */
public class ConstantsNew {

    // Screen and session state
    /** False on small screens, which are then locked to portrait. */
    public static boolean tablet = true;
    /** True until VirtualGymMenu has been opened once in this session; set again on logout. */
    public static boolean firstTimeMenu = true;
    public static boolean newSupplementation = false;
    public static String identificadorProzizNovo = "null";
    public static String serchPattern = "";

    /** Filled from R.array.days_list by VirtualGymMainLoginActivity.getMenuTitles. */
    public static ArrayList<String> WEEK_DAYS = new ArrayList<String>();
    public static HashMap<String, Integer> WEEK_DAYS_ID = new HashMap<String, Integer>();

    // Media downloads
    public static ArrayList<Boolean> isDownloadingList = new ArrayList<Boolean>();
    public static ArrayList<DownloadMediaToCacheTask> DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST = new ArrayList<DownloadMediaToCacheTask>();
    public static ArrayList<DownloadMediaToCacheTask> downloadMediaToCacheTaskList = new ArrayList<DownloadMediaToCacheTask>();
    /** Cleared when MediaFullScreen is opened, set back when it closes. */
    public static boolean canMediaFullScreenOpen = true;

    // Web pages (built from the same base as the web services)
    public static String BASE_URL_HTTP = RestClient.baseUrl(Constants.BASE_URL);
    /** Questionnaire page; callers append numSocio/c/idTipo/idQuestionario/6/{0|1}/token. */
    public static String URL_INQUIRY = BASE_URL_HTTP + "questionarios/";
    /** Answers of a questionnaire; callers append idQuestionario/6/token. */
    public static String URL_CHECK_INQUIRY_RESPONSES = BASE_URL_HTTP + "questionarios/respostas/";

    // Appointment details (VirtualGymListAppointments -> VirtualGymDetailsOfAppointments)
    public static Integer DETAILS_REQUEST_CODE = 3000;
    public static Integer DETAILS_REQUEST_SUCCESS = 3001;
    public static Integer DETAILS_REQUEST_SUCCESS_WITH_CHANGES = 3002;
    public static Integer DETAILS_REQUEST_NO_SUCCESS = 3003;

    // Goals history
    public static Integer OPEN_GOALS_HISTORY = 3100;
    public static Integer OPEN_GOALS_HISTORY_RELOAD = 3101;
    public static Integer OPEN_GOALS_HISTORY_NO_RELOAD = 3102;

    // Physical evaluation history
    public static int OPEN_AVF_HISTORY = 3200;
    public static int OPEN_AVF_HISTORY_RELOAD = 3201;
    public static int OPEN_AVF_HISTORY_NO_RELOAD = 3202;

    // Training plan history
    public static int OPEN_PT_HISTORY = 3300;
    public static int OPEN_PT_RELOAD = 3301;
    public static int OPEN_PT_DELETE = 3302;

    // PT pre-reservations
    public static int PRE_RESERVES_REQUEST_CODE = 3400;
    public static int PRE_RESERVES_REQUEST_SUCCESS = 3401;

    // Supplementation recommendations
    public static int VirtualGymSupplementationRecommendationsActivityRequest = 3500;
    public static int VirtualGymSupplementationRecommendationsActivityResultOK = 3501;
    public static int VirtualGymSupplementationRecommendationsActivityResultNotOK = 3502;
}
