package com.zenrelix.ascema.managerservice.auditlog;

/**
 * Key names used in the Splunk output; they match the literals written by SplunkEvent, so renaming
 * one here does not change the output unless SplunkEvent changes too.
 */
public class SplunkKeys {

        static final String SIGNATURE = "signature";
        static final String USER_EMAIL = "src_user_email";
        static final String NAMED_AREA = "src_named_area";
        static final String TASK_NAME = "task_name";
        static final String WEB_USER = "web_user"; // the user doing the action
        static final String SRC_USER ="src_user"; // the account the event originated from
        static final String SUCCESS = "success";
        
        static final String FAIL_REASON = "fail_reason";
        static final String PREVIOUS = "previous"; // the previous device name
        static final String STATUS = "status";
        static final String REASON = "reason";
        static final String CUSTOM_REASON = "customreason";
        
        static final String REPO_PATH = "repo_path";
        static final String REPO_FILENAME = "repo_filename";

        /**
         * The key is sub_part, not sub_path; searches already built on the output depend on this
         * spelling.
         */
        static final String SUB_PATH = "sub_part";
        
        static final String DVC = "dvc";
        static final String CATEGORY ="category"; /// endpoint
        static final String DVC_ZONE ="dvc_zone"; /// the manager name
        /**
         * Also written by the file-parts method with the host of the found file.
         */
        static final String DVC_TENANT = "dvc_tenant"; ///  the hostname for enterprise accounts
        
        static final String DVC_IP = "dvc_ip"; /// the device IP address
        static final String DVC_TYPE = "dvc_type"; /// AWS
        static final String DVC_FOLLOW_NETWORK = "dvc_follow_network";
        static final String OBJECT = "object"; /// the basename of the file
        static final String OBJECT_PATH = "object_path"; /// the path of the file



        static final String ALERTED_EMAIL = "alerted_by_email";
        /**
         * Written by the file-parts method from its area argument.
         */
        static final String PLATFORM_NAME = "platform_name"; // found results platform
        
        /**
         * Holds the action display strings rendered as a bracketed, comma-separated list.
         */
        static final String ACTION_TYPE = "action";
        /**
         * Value is PERFORM or UNDO joined by an underscore to the action status name.
         */
        static final String ACTION_AND_STATUS = "action_status";
        
        static final String PATTERN = "pattern"; // name of pattern that matched.
        static final String CONFIDENCE = "confidence";
        static final String MATCH = "match";
        static final String COLUMN = "column";
        /**
         * The numeric id of the stored match, written as decimal text.
         */
        static final String UI_MATCH_ID = "ui_match_id"; // ID of object in webui
        static final String FILE_LAST_MODIFIED = "file_last_modified";
        static final String FILE_CREATED = "file_created";
        static final String LAST_MODIFIED_BY = "last_modified_by";
        static final String ISCURRENT_VER = "is_current_version"; // boolean value


        static final String PATTERN_NAME = "pattern_name";
        static final String PATTERN_TYPE = "pattern_type";
        static final String PATTERN_IGNORE = "pattern_ignore";
        
        static final String CLASSIFICATION_NAME = "classification_name";
        static final String KNOWLEDGEBASE_QUERY = "query";
        
        
    }
