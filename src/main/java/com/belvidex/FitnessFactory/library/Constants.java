/*
 * Fixed values for the app: a web service base address built from the gym name, absolute chart and
 * image addresses, relative endpoint strings mostly of the form script.php?method=name, gym
 * display names, paired plan identifiers and labels, and seven five-step numeric threshold groups.
 * Only the values that depend on BASE_URL are computed, once, when the class is initialized. Every
 * other String and int here is a compile-time constant that the Java compiler copies into each
 * class that reads it, so those classes must be recompiled after an edit.
 */
package com.belvidex.FitnessFactory.library;

/**
 * All members are static, so callers read them as Constants.NAME. The class declares no
 * constructor and no methods.
 */
public class Constants {

    public static final String PREFS_NAME = "com.virtualgym";

    // memory or retention
    public static final int RETENTION_MODULE = 1;

    // gym name to build the url -> WEB SERVICES URL
    public static final String WEB_SERVICES_GYM_NAME = "FitnessFactory"; // MIND THE CAPITALS
    // url -> web services
    public static final String BASE_URL = "https://" + WEB_SERVICES_GYM_NAME.toLowerCase() + ".gymsuite.example/";

    public static final String URL_GERAL_CHARTS = BASE_URL + "charts/index.php";
    public static final String URL_NUTRITION_WEEK_FOOD_PLAN_CHARTS = BASE_URL + "charts/tableChart/nutrition_week_food_plan.php";
    public static final String URL_NUTRITION_WEEK_FOOD_PLAN_BY_DAY_CHARTS = BASE_URL + "charts/tableChart/nutrition_week_food_plan_by_day.php";
    /**
     * These three chart addresses are full literals on a fixed host and folder, not built from
     * BASE_URL, so changing WEB_SERVICES_GYM_NAME leaves them unchanged. They share the folder
     * charts/areaChart/ and differ only in the file name.
     */
    public static final String URL_MUSCULACAO_CHARTS = "http://www.gymsuite.example/GymSuiteFitnessFactory/charts/areaChart/indexMusculacao.php";
    public static final String URL_CARDIO_CHARTS = "http://www.gymsuite.example/GymSuiteFitnessFactory/charts/areaChart/indexCardio.php";
    public static final String URL_TREINOFUNCIONAL_CHARTS = "http://www.gymsuite.example/GymSuiteFitnessFactory/charts/areaChart/indexTreinoFuncional.php";


    /****
     * WEB SERVICES URL -> INTERFACE PARA CHAMADA DE METODOS PHP
     ***/
    // url -> main site
    public static final String URL_OVG = "http://www.gymsuite.example/";

    public static final String URL_FACEBOOK = "";
    public static final String URL_INSTAGRAM = "";

    // social medias url -> id's
    public static final String FACEBOOK_ID = "";

    //WEB SERVICE URLS
    public static final String USERS_URL                                        = "apiUsers.php?method=getAllEmployeesOfGymByNumSocio";
    public static final String LOGIN_URL                                        = "apiUsers.php?method=getUser";
    public static final String LOGIN_URL_CLIENT                                 = "apiUsers.php?method=loginUserClient";
    public static final String REGIST_URL                                       = "apiUsers.php?method=registClient";
    public static final String SUBSCRIBE_URL                                    = "apiUsers.php?method=addSubscriber";
    public static final String SEND_CODE_TO_CLIENT                              = "apiUsers.php?method=sendRegisterCodeToClient";
    public static final String FORGOT_PASSWORD_URL                              = "apiUsers.php?method=generateTokenToRecoverPassword";
    public static final String FORGOT_PASSWORD_WITH_EMAIL_URL                   = "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail";
    /**
     * Unlike its neighbours, this path has nested folders and no query string, so parameters added
     * to it start with "?" rather than "&".
     */
    public static final String UPDATE_USER_PHOTO_URL                            = "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
    public static final String ALL_GYMS_URL                                     = "apiUsers.php?method=getAllGyms";
    public static final String VERIFY_STATE_OF_CLIENT                           = "apiUsers.php?method=verifyStateOfClient";
    /**
     * This block mixes the scripts apiUsers.php, apiGoals.php, apiTasks.php, apiNutrition.php,
     * apiNutritionMonthlyPlan.php and apiPushNotifications.php. The script name in each value
     * matters as much as the method name.
     */
    public static final String URL_GET_LAST_GOALS                               = "apiGoals.php?method=getClientGoalsOfClientAndProfMobile";
    public static final String URL_GET_HISTORY_GOALS                            = "apiGoals.php?method=getHistoryGoalsOfModuleMobile";
    public static final String URL_GET_LAST_PHYSICALCONDICTION                  = "apiUsers.php?method=getLastPhysicConditionEvaluation";
    public static final String URL_GET_NOTIFICATIONS_TYPES_WITH_CLIENT          = "apiUsers.php?method=getNotificationTypesWithClient";
    public static final String URL_UPDATE_NOTIFICATIONS_TYPES_OF_CLIENT         = "apiUsers.php?method=updateNotificationTypesOfClient";
    public static final String URL_GET_ALL_NOTIFICATIONS                        = "apiUsers.php?method=getAllNotificationsOfClient";
    public static final String URL_NOTIFICATION_READED                          = "apiUsers.php?method=setNotificationAsReaded";
    /**
     * Uses apiTasks.php, while the similarly named entry above uses apiUsers.php. The two point at
     * different scripts and cannot be swapped for each other. The same holds for the task and
     * subject detail entries below.
     */
    public static final String URL_NOTIFICATION_READED_TASKS                    = "apiTasks.php?method=setNotificationAsReadedTasks";
    public static final String URL_POST_SEND_NOTIFICATION                       = "apiUsers.php?method=sendNotificationToClientOrEmployee";
    public static final String URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE     = "apiUsers.php?method=deleteNotificationOfClientOrEmployee";
    public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION    = "apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject";
    public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT      = "apiUsers.php?method=getAllNotificationDetailsOfClientBySubject";
    public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_TASK      = "apiTasks.php?method=getAllNotificationDetailsOfClientByTask";
    public static final String URL_GET_NUMBER_OF_NOTIFICATIONS                  = "apiUsers.php?method=getNumberOfUnreadNotificationsOfClient";
    public static final String URL_GET_LAST_NUTRITION_PLAN                      = "apiNutrition.php?method=getLastFoodPlanEvaluation";
    public static final String URL_GET_MEAL_PLAN                                = "apiNutrition.php?method=getClientMealPlanMobile";
    /**
     * Targets a different script from URL_GET_MEAL_PLAN. Both constants exist side by side, so
     * moving a caller from one to the other changes which server method it reaches.
     */
    public static final String URL_GET_MEAL_PLAN_NEW                            = "apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobile";
    public static final String URL_GET_ALL_GYMS_FACEBOOK                        = "apiUsers.php?method=getAllGymsAndFacebookOfClient";
    public static final String GCM_ADD_REGID_URL                                = "apiPushNotifications.php?method=addClientGCM";
    public static final String URL_GET_DETAILS_NOTIFICATIONS                    = "apiUsers.php?method=getAllNotificationDetails";
    public static final String NOTIFICACAO_DIA_TREINO                           = "apiUsers.php?method=notificationsOfTrainingDay";


    //GYM NAMES
    public static final String AMAZON_GYM_NAME                                  = "FitnessFactory";
    /**
     * Has the same text as WEB_SERVICES_GYM_NAME and AMAZON_GYM_NAME but is a separate literal, so
     * editing one of these three names does not update the others.
     */
    public static final String GYM_NAME_SHORT                                   = "FitnessFactory";
    /**
     * The leading space is part of the value, so any text built by appending this after another
     * word gets that space as a separator.
     */
    public static final String GYM_NAME                                         = " Sample Gym";

    //IMAGES CDN
    public static final String AMAZON_IMAGES_URL                      = "https://cdn.gymsuite.example/images/FitnessFactory/exercises/";
    /**
     * Each of the four CDN folder addresses ends in a slash, so a file name can be appended
     * directly. They share the prefix ".../images/FitnessFactory/" with the gym name in its
     * original capitals, unlike BASE_URL, which lowercases it.
     */
    public static final String AMAZON_USER_IMAGES_URL                           = "https://cdn.gymsuite.example/images/FitnessFactory/users/";
    public static final String AMAZON_USER_IMAGES_URL_PROF                      = "https://cdn.gymsuite.example/images/FitnessFactory/users/employees/";
    public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES             = "https://cdn.gymsuite.example/images/FitnessFactory/group_classes/mobile/";

    /**
     * Each CLASS_PLANO_ value pairs by suffix with a TIPO_PLANO_ value below. The CLASS_ values
     * are single mixed-case words without accents; the TIPO_ labels are uppercase and may contain
     * spaces or accented letters. Java String equality is exact, so any comparison against either
     * set must match case, spaces and accents.
     */
    public static final String CLASS_PLANO_MUSCULACAO                           = "Musculacao";
    public static final String CLASS_PLANO_CARDIO                               = "CardioFitness";
    public static final String CLASS_PLANO_TREINO_FUNCIONAL                     = "TreinoFuncional";
    public static final String CLASS_PLANO_ALONGAMENTOS                         = "Alongamentos";
    /**
     * This label contains non-ASCII letters, so the source must be compiled with the encoding it
     * was saved in, such as UTF-8. Otherwise the stored text differs from what appears here.
     */
    public static final String TIPO_PLANO_MUSCULACAO                           = "MUSCULAÇÃO";
    public static final String TIPO_PLANO_CARDIO                               = "CARDIO FITNESS";
    public static final String TIPO_PLANO_TREINO_FUNCIONAL                     = "TREINO FUNCIONAL";
    public static final String TIPO_PLANO_ALONGAMENTOS                         = "ALONGAMENTOS";

    //COLORS FOR THE CONCENTROS
    //GREEN
    public static final int GREEN_COLOR                                         = 40;
    //RED
    public static final int RED_COLOR                                           = 215;
    // BLUE
    public static final int BLUE_COLOR                                          = 47;

    //MEDIDAS CORPORAIS

    //MAPEADORES DE MEDIDAS
    public static final int MAX_W_MG_25                                         = 20;
    /**
     * Each threshold group has five constants, keyed by the suffixes 25, 35, 45, 55 and 65. Within
     * every group the values never decrease as the suffix grows. This group runs 20, 22, 25, 27,
     * 27, so the last two steps are equal.
     */
    public static final int MAX_W_MG_35                                         = 22;
    public static final int MAX_W_MG_45                                         = 25;
    public static final int MAX_W_MG_55                                         = 27;
    public static final int MAX_W_MG_65                                         = 27;

    //WOMEN
    public static final int W_MAX_W_MG_25                                         = 28;
    /**
     * Runs 28, 29, 32, 34, 35. Each value is above the matching MAX_W_MG_ entry: for suffix 25
     * that is 28 against 20, and for 65 it is 35 against 27.
     */
    public static final int W_MAX_W_MG_35                                         = 29;
    public static final int W_MAX_W_MG_45                                         = 32;
    public static final int W_MAX_W_MG_55                                         = 34;
    public static final int W_MAX_W_MG_65                                         = 35;

    //GORDURA
    public static final int W_MAX_G_MG_25                                         = 25;
    /**
     * For the W_ prefix, the G group (25 to 32) sits above the E group below it (19 to 26) at
     * every suffix. For example, suffix 25 gives 25 against 19.
     */
    public static final int W_MAX_G_MG_35                                         = 25;
    public static final int W_MAX_G_MG_45                                         = 29;
    public static final int W_MAX_G_MG_55                                         = 31;
    public static final int W_MAX_G_MG_65                                         = 32;

    //EXCESSO
    public static final int W_MAX_E_MG_25                                         = 19;
    public static final int W_MAX_E_MG_35                                         = 20;
    public static final int W_MAX_E_MG_45                                         = 23;
    public static final int W_MAX_E_MG_55                                         = 25;
    public static final int W_MAX_E_MG_65                                         = 26;

    //HOMEN
    public static final int MAX_B_MG_25                                         = 24;
    /**
     * Runs 24, 24, 29, 30, 30, so the first two steps are equal and the last two steps are equal.
     */
    public static final int MAX_B_MG_35                                         = 24;
    public static final int MAX_B_MG_45                                         = 29;
    public static final int MAX_B_MG_55                                         = 30;
    public static final int MAX_B_MG_65                                         = 30;

    //GORDURA
    public static final int MAX_G_MG_25                                         = 16;
    /**
     * Runs 16 to 25. Each value is below the matching W_MAX_G_MG_ entry: 16 against 25 at suffix
     * 25, and 25 against 32 at suffix 65.
     */
    public static final int MAX_G_MG_35                                         = 20;
    public static final int MAX_G_MG_45                                         = 23;
    public static final int MAX_G_MG_55                                         = 25;
    public static final int MAX_G_MG_65                                         = 25;

    //EXCESSO
    public static final int MAX_E_MG_25                                         = 10;
    /**
     * The lowest of the seven groups at every suffix, running 10, 15, 18, 20, 21.
     */
    public static final int MAX_E_MG_35                                         = 15;
    public static final int MAX_E_MG_45                                         = 18;
    public static final int MAX_E_MG_55                                         = 20;
    public static final int MAX_E_MG_65                                         = 21;


    //EVOLUCOES
    public static final String EVOLUTION_BODYBUILDING_URL                       = "api.php?method=addBodyBuildingEvolutions";
    /**
     * Each evolution entry calls api.php with its own method name, and adding parameters needs
     * "&".
     */
    public static final String EVOLUTION_CARDIO_URL                             = "api.php?method=addCardioEvolutions";
    public static final String EVOLUTION_FUNCTIONALTRAINING_URL                 = "api.php?method=addFunctionalTrainingEvolutions";
    /**
     * The bare script with no query string, so anything appended must begin with "?", unlike the
     * method-bearing entries around it.
     */
    public static final String TRAINING_PLAN_URL                                = "api.php";
    public static final String URL_FINALIZE_TRAINING_PLAN                       = "api.php?method=finishTrainingPlanOfClient";
    /**
     * Unlike the api.php entries in this group, this one targets apiUsers.php.
     */
    public static final String FINALIZETRAIN_URL                                = "apiUsers.php?method=addFinishTrainingOfClient";

    //MACRO NUTRIENTES
    public static final String URL_GERAL_CHARTS_MACRO_NUTRIENTES                   = BASE_URL + "charts/pieChart/indexNutrientDistChartMobile.php";
    public static final String URL_GET_MEAL_PLAN_MACRO_NUTRIENTES                   = "apiNutrition.php?method=getinformationsOfMealElement";
    /**
     * This pair and the shopping-list pair below each hold an older entry and a _NEW entry. Each
     * pair calls different method names on the same apiNutrition.php script, so both variants stay
     * reachable.
     */
    public static final String URL_GET_MEAL_PLAN_MACRO_NUTRIENTES_NEW               = "apiNutrition.php?method=getFoodMealInformationsElementNew";
    public static final String URL_GET_SHOPPING_LIST_OF_PLAN                        = "apiNutrition.php?method=getFoodShoppingListOfPlan";
    public static final String URL_GET_SHOPPING_LIST_OF_PLAN_NEW                    = "apiNutrition.php?method=getShoppingListOfClientMealPlanMobile";
    public static final String URL_GET_SUPPLEMENTATION_LIST_OF_PLAN_NEW             = "apiNutrition.php?method=getAllProzisAndRecomendedCategoriesOfPlan";
    /**
     * Sits in the nutrition group but targets api.php rather than apiNutrition.php.
     */
    public static final String URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER          = "api.php?method=getHistoricOfEvolutionsByParameter";

    //TASKS
    public static final String URL_GET_ALL_APPOINTMENTS                         = "apiTasks.php?method=getAllAppointmentsByClient";
    public static final String URL_UPDATE_APPOINTMENTS                          = "apiTasks.php?method=updateTaskConfirmationStatusByIdTarefa";



    //HISTORIC
    public static final String CONTENT_TYPE_JSON                                = "application/json";
    public static final String URL_GET_ALL_HISTORY                              = "api.php?method=getAllHistoricTrainingPlansGroupClassesOfClient";
    public static final String URL_GET_HISTORY_PLANO_TREINO                     = "api.php?method=getHistoricTrainingPlanDetailsOfClient";
    public static final String URL_GET_HISTORY_AULA_GRUPO                       = "api.php?method=getHistoricClassGroupDetailsOfClient";

    //EVOLUCOES
    public static final String URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS      = "api.php?method=updateRegistInHistoricOfEvolutions";


    //PROZIS
    public static final String URL_GET_FEED_PROZIS                              = "https://www.prozis.com/feeds/affprd_pt_pt.json";
    /**
     * The remaining entries of this group are relative paths on a single script, each with one
     * method in its query.
     */
    public static final String URL_GET_ALL_PRODUCTS                             = "apiProzis.php?method=getAllAvailableProzisProductsByCategory";
    public static final String URL_ADD_TO_FAV                                   = "apiProzis.php?method=addProductProzisToFavorites";
    public static final String URL_REMOVE_FROM_FAV                              = "apiProzis.php?method=removeProductProzisFromFavorites";
    public static final String URL_POST_INSERT_ORDER_TO_PROZIS                  = "apiProzis.php?method=insertOrderToProzis2";
    public static final String URL_GET_ALL_PICKME_LOCATIONS                     = "apiProzis.php?method=getAllPickMeLocations";

    //GROUP CLASSES
    public static final String URL_GET_ALL_GROUP_CLASSES                        = "apiGroupClasses.php?method=getAllGroupClassesMap";
    public static final String URL_GET_ALL_GROUP_CLASSES_GYM                    = "apiGroupClasses.php?method=getAllGymsOfClientProfile";
    public static final String URL_GROUP_CLASSES_ADD_FAV                        = "apiGroupClasses.php?method=addGroupClassToFavorites";
    public static final String URL_GROUP_CLASSES_REMOVE_FAV                     = "apiGroupClasses.php?method=removeGroupClassFromFavorites";
    public static final String URL_GROUP_CLASSES_MAKE_PRERESERVE                = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
    /**
     * Like its make counterpart, its query names a single method, so any other parameters must be
     * appended with "&".
     */
    public static final String URL_GROUP_CLASSES_UNCHECK_PRE_RESERVATION        = "apiGroupClasses.php?method=uncheckPreReservationOfClientToActivityGroupClasses";
}
