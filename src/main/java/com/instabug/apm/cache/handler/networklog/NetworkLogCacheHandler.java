package com.instabug.apm.cache.handler.networklog;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;
import java.util.Map;

/**
 * this class controls insertions to table of network logs
 */
public interface NetworkLogCacheHandler {
    /**
     * insert new network log into network log table
     *
     * @param sessionId  unique id for session
     * @param networkLog is the instance of {@link APMNetworkLog}
     * @return cached network log id
     */

    long insertNetworkLog(String sessionId, APMNetworkLog networkLog);


    /**
     * update information of cached network log
     *
     * @param networkLog is the instance of {@link APMNetworkLog}
     */

    void updateNetworkLog(APMNetworkLog networkLog);


    /**
     * get  list of {@code APMNetworkLog} for current session
     *
     * @param sessionId session's id
     */
    List<APMNetworkLog> getEndedNetworkLogsForSession(String sessionId);

    /**
     * This method is to get trace attributes.
     *
     * @param id represents Primary Key (PK) in the db
     * @return map of trace attributes
     */
    Map<String, String> getTraceAttributes(long id);

    /**
     * add attributes to list of cached network log
     *
     * @param primaryKey network's primary key
     * @param attributes map of attributes if any
     * @param tableType  type of table
     */
    void addAttributes(long primaryKey, String tableType, Map<String, String> attributes);

    /**
     * add attribute to cached network log
     *
     * @param primaryKey     network's primary key
     * @param attributeKey   attribute name
     * @param attributeValue attribute value
     * @param tableType      type of table
     */
    void addAttribute(long primaryKey, String attributeKey, String attributeValue, String tableType);

    /**
     * trim network logs table to a desired limit
     *
     * @param sessionId represents for which session network logs to be stripped
     * @param limit     represents the maximum desired number of elements to be kept
     */
    int trimToLimit(String sessionId, long limit);

    /**
     * trim network logs table to a desired limit
     *
     * @param limit represents the maximum desired number of elements to be kept
     */

    void trimToLimit(long limit);

    /**
     * remove all session from db tables
     */
    void cleanUp();

    /**
     * this method is used to remove all rows from the database.
     */
    void removeAll();

    /**
     * clears captured W3C external trace Ids
     */
    void clearCapturedW3CExternalTraceIdCache();

    /**
     * clears generated W3C external trace Ids
     */
    void clearGeneratedW3CExternalTraceIdCache();

    /**
     * clears captured network spans data
     */
    void clearNetworkSpansData();

    /**
     * clears W3C external trace Id cache
     */
    void clearW3CExternalTraceIdCache();

    /**
     * removes all stored gRPC data
     */
    void removeGrpcData();

    /**
     * removes all stored GraphQL data
     */
    void removeGraphQlData();
}
