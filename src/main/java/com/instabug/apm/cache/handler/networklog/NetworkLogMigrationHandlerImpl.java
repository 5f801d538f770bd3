/*
 * Moves network logs from the dangling store into the session-linked network log cache, one batch
 * at a time. The public migrate reads up to the request limit of dangling logs and stores each log
 * under either the session read from disk or the current session. For each log it copies the
 * attributes, updates that session's counters and trims the cache, then deletes the batch from the
 * dangling store. The loop ends when a batch is null or empty, or when a batch starts with the
 * same id as the previous one.
 */
package com.instabug.apm.cache.handler.networklog;

import androidx.annotation.NonNull;

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;
import com.instabug.apm.logger.internal.Logger;
import com.instabug.apm.model.APMNetworkLog;
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmNetworkLogEntry;
import com.instabug.library.model.common.Session;

import java.util.List;

public class NetworkLogMigrationHandlerImpl implements NetworkLogMigrationHandler {

    private final NetworkLogCacheHandler cacheHandler;
    private final DanglingNetworkLogCacheHandler danglingCacheHandler;
    private final APMConfigurationProvider configurationProvider;
    private final SessionMetaDataCacheHandler sessionMetaDataCacheHandler;
    private Logger apmLogger = ServiceLocator.getApmLogger();

    public NetworkLogMigrationHandlerImpl(@NonNull NetworkLogCacheHandler cacheHandler,
                                          @NonNull DanglingNetworkLogCacheHandler danglingCacheHandler,
                                          @NonNull APMConfigurationProvider configurationProvider,
                                          @NonNull SessionMetaDataCacheHandler sessionMetaDataCacheHandler) {
        this.cacheHandler = cacheHandler;
        this.danglingCacheHandler = danglingCacheHandler;
        this.configurationProvider = configurationProvider;
        this.sessionMetaDataCacheHandler = sessionMetaDataCacheHandler;
    }

    /**
     * Deletes by count, not by id: it removes as many rows as were read through the dangling
     * handler's limit-based delete. It relies on those being the same rows getBatch just returned.
     */
    void deleteBatch(List<APMNetworkLog> networkLogs) {
        danglingCacheHandler.deleteNetworkLogsByLimit(networkLogs.size());
    }


    List<APMNetworkLog> getBatch(long batchSize) {
        return danglingCacheHandler.getNetworkLogsByLimit(batchSize);
    }

    @Override
    public void migrate(@NonNull Session session, Session lastSessionFromDisk) {
        long batchSize = configurationProvider.getNetworkLogsRequestLimit();
        List<APMNetworkLog> networkLogs;
        // -1 means no batch has been read yet; after that it holds the first id of the previous
        // batch, so a batch that is read again can be detected.
        long lastBatchFirstId = -1;
        do {
            networkLogs = getBatch(batchSize);
            // a batch that comes back again wasn't deleted: stop rather than loop on it
            if (networkLogs != null && !networkLogs.isEmpty() && networkLogs.get(0).getId() == lastBatchFirstId) break;
            if (networkLogs != null && !networkLogs.isEmpty()) lastBatchFirstId = networkLogs.get(0).getId();
            if (networkLogs != null) {
                for (APMNetworkLog networkLog : networkLogs) {
                    // Logs not executed in the background go to the session read from disk when
                    // one exists. Background logs, and every log when lastSessionFromDisk is null,
                    // go to the current session.
                    if (shouldLinkToLastSession(networkLog) && lastSessionFromDisk != null) {
                        migrate(networkLog, lastSessionFromDisk);
                    } else {
                        migrate(networkLog, session);
                    }
                }
                deleteBatch(networkLogs);
            }
        } while (networkLogs != null && networkLogs.size() > 0);
    }

    boolean shouldLinkToLastSession(APMNetworkLog networkLog) {
        return networkLog.getExecutedInBackground() == false;
    }


    void migrate(APMNetworkLog networkLog, Session session) {

        {
            // A row id of -1 means the insert failed, so attributes are copied only for a stored
            // row. They are fetched from the dangling store by the log's old id.
            long rowId = cacheHandler.insertNetworkLog(session.getId(), networkLog);

            if (rowId != -1) {
                cacheHandler.addAttributes(rowId, ApmNetworkLogEntry.TABLE_NAME, danglingCacheHandler.getTraceAttributes(networkLog.getId()));
            }

            apmLogger.d("Migrated network request: " + networkLog.getUrl());
            // Counters and trimming run only for a positive row id. If trimToLimit reports 3
            // deleted rows for this session, its dropped count grows by 3, while the total count
            // grows by 1 per stored log. The whole cache is then trimmed separately to the cache
            // limit.
            if (rowId > 0 && sessionMetaDataCacheHandler != null) {
                sessionMetaDataCacheHandler.addToNetworkLogsTotalCount(session.getId(), 1);
                int deletedCount = cacheHandler.trimToLimit(session.getId(), configurationProvider.getNetworkLogsRequestLimit());
                if (deletedCount > 0) {
                    sessionMetaDataCacheHandler.addToNetworkLogsDroppedCount(session.getId(), deletedCount);
                }
                cacheHandler.trimToLimit(configurationProvider.getNetworkLogsCacheLimit());
            }
        }
    }
}
