package com.instabug.apm.cache.handler.networklog;

import com.instabug.apm.model.APMNetworkLog;

import java.util.List;
import java.util.Map;

/**
 * this class controls insertions to table of network logs for dangling sessions
 */
public interface DanglingNetworkLogCacheHandler {
    /**
     * insert new network log into network log table
     *
     * @param networkLog is the instance of {@link APMNetworkLog}
     * @return cached network log id
     */

    long insertNetworkLog(APMNetworkLog networkLog);


    /**
     * update information of cached network log
     *
     * @param networkLog is the instance of {@link APMNetworkLog}
     */

    void updateNetworkLog(APMNetworkLog networkLog);

    /**
     * This method is to get trace attributes.
     *
     * @param id represents Primary Key (PK) in the db
     * @return map of trace attributes
     */
    Map<String, String> getTraceAttributes(long id);

    /**
     * get  list of {@code APMNetworkLog}
     *
     * @param limit the maximum desired number of elements in {@code APMNetworkLog}
     */
    List<APMNetworkLog> getNetworkLogsByLimit(long limit);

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
     * delete logs by limit count
     *
     * @param sessionsLimit the maximum number of sessions that can exist in db
     */
    void deleteNetworkLogsByLimit(int sessionsLimit);

    /**
     * remove all session from db tables
     */
    void cleanUp();

    /**
     * this method is used to remove all rows from the database.
     */
    void removeAll();

    /**
     * clears captured W3C external trace Ids for dangling networks
     */
    void clearCapturedW3CExternalTraceIdCache();

    /**
     * clears generated W3C external trace Ids for dangling networks
     */
    void clearGeneratedW3CExternalTraceIdCache();

    /**
     * clears captured network spans data of dangling networks
     */
    void clearNetworkSpansData();

    /**
     * clears W3C external trace Id cache of dangling networks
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

    /**
     * trim network logs table to a desired limit
     *
     * @param limit represents the maximum desired number of elements to be kept
     */

    void trimToLimit(long limit);
}
