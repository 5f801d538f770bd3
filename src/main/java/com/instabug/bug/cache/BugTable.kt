/*
 * Defines the bugs table column names, each paired with a Boolean flag. @JvmStatic exposes each
 * pair to Java callers as a static getter.
 */
package com.instabug.bug.cache

/**
 * Holds the columns of the bugs table. Instances are of the format: Pair<Column Name, Boolean flag>
 */
object BugTable {
    @JvmStatic
    val COLUMN_ID = "id" to true
    @JvmStatic
    val COLUMN_MESSAGE = "message" to false
    @JvmStatic
    val COLUMN_BUG_STATE = "bug_state" to true
    @JvmStatic
    val COLUMN_TEMPORARY_SERVER_TOKEN = "temporary_server_token" to true
    @JvmStatic
    val COLUMN_TYPE = "type" to true
    @JvmStatic
    val COLUMN_CATEGORIES_LIST = "categories_list" to true
    @JvmStatic
    val COLUMN_VIEW_HIERARCHY = "view_hierarchy" to true
    @JvmStatic
    val COLUMN_STATE = "state" to false
    @JvmStatic
    val COLUMN_CONNECTION_ERROR = "connection_error" to false
    @JvmStatic
    val COLUMN_ACTIONABLE_CONSENT = "actionable_consent" to false
    /**
     * The column strings start with "initial" and "backend", unlike the property names, so SQL
     * must use the string value and not the property name.
     */
    @JvmStatic
    val COLUMN_FRUSTRATING_EXPERIENCE_INTERNAL_ID = "initial_frustrating_experience_id" to false
    @JvmStatic
    val COLUMN_FRUSTRATING_EXPERIENCE_EXTERNAL_ID = "backend_frustrating_experience_id" to false

}
