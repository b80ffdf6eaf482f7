/*
 * Builds the Hive objects for an incremental export from the metastore notification log instead of
 * a full listing. The package-private constructor opens an HCatClient and runs getDatabaseTables,
 * which reads every accepted event after the last successful event id. It folds those events into
 * one entry per database, table and partition. Drop entries become DropInfo records, and the rest
 * fill the dbTables and tblParts maps that the Exporter hooks (getDatabases, getTables,
 * getPartitions, getPartitionNamesImpl) later read. The public constructor takes injected clients
 * and does not call getDatabaseTables, so its maps stay empty until that method is called.
 */
package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.impala.CatalogServiceClient;
import com.wellerix.enterprise.chive.shaded.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hive.hcatalog.api.HCatClient;
import org.apache.hive.hcatalog.api.HCatNotificationEvent;
import org.apache.hive.hcatalog.common.HCatException;
import org.apache.thrift.TException;

public class IncrementalExporter extends Exporter {

    /**
     * Database name to the table names seen in events; a database key exists once any non-drop
     * event names it.
     */
    private HashMap<String, Set<String>> dbTables = Maps.newHashMap();
    /**
     * Partition specs per table, keyed as "db.table", for example "sales.orders".
     */
    private HashMap<String, Set<Map<String, String>>> tblParts = Maps.newHashMap();
    private List<DropInfo> dropInfos = new LinkedList<>();

    private static final Logger LOG = Logger.getLogger(IncrementalExporter.class.getName());

    IncrementalExporter(ChiveOptions options, JobSummary summary) throws IOException, MetaException {
        super(options, summary);
        
        // The client is closed in finally, so it is released even when reading events fails.
        HCatClient client = createHCatClient();
        try {
            getDatabaseTables(client);
        } finally {
            client.close();
        }
    }

    /**
     * Returns the folded event map and also fills dbTables, tblParts and dropInfos. Calling it
     * twice adds to these collections rather than replacing them.
     */
    Map<EventInfo, String> getDatabaseTables(HCatClient client) throws HCatException {

        Map<EventInfo, String> eventMap = Maps.newHashMap();

        // Rejects events with no table name, then applies the table selection from the options.
        IMetaStoreClient.NotificationFilter filter = new IMetaStoreClient.NotificationFilter() {
            @Override
            public boolean accept(NotificationEvent notificationEvent) {
                String tblName = notificationEvent.getTableName();
                if (tblName == null)
                    return false;
                String dbName = notificationEvent.getDbName();
                return options.shouldProcessTable(dbName, tblName);
            }
        };

        // A max of -1 asks for all available events after the starting id.
        List<HCatNotificationEvent> notifications = client.getNextNotification(options.getLastSuccessfulEventId(), -1, filter);

        for (HCatNotificationEvent event : notifications) {
            String dbName = event.getDbName();
            String tblName = event.getTableName();
            List<Map<String, String>> partMapList = getPartMapList(event);
            // A null list means the event is not partition-scoped, so it is recorded at table
            // level with a null partition.
            if (partMapList == null) {
                addToEventMap(eventMap, dbName, tblName, event.getEventType(), null);
                continue;
            }

            for (Map<String, String> partMap : partMapList) {
                addToEventMap(eventMap, dbName, tblName, event.getEventType(), partMap);
            }
        }

        // Each key now holds only the latest event type for its object. For example, ADD_PARTITION
        // of p=1 followed by DROP_PARTITION of p=1 leaves only DROP_PARTITION, so p=1 becomes a
        // DropInfo and is not exported.
        for (EventInfo info : eventMap.keySet()) {

            if ("DROP_TABLE".equals(eventMap.get(info)) || "DROP_DATABASE".equals(eventMap.get(info)) || "DROP_PARTITION".equals(eventMap.get(info))) {
                //drop table/database/partition, no need to query metastore for more info.
                dropInfos.add(new DropInfo(info.getDbName(), info.getTblName(), info.getPartKeyValues()));
                continue;
            }

            String dbName = info.getDbName();
            String tblName = info.getTblName();
            if (dbTables.get(dbName) == null) {
                dbTables.put(dbName, Sets.<String> newHashSet());
            }
            if (tblName != null) {
                dbTables.get(dbName).add(tblName);
            }

            if (info.getPartKeyValues() != null) {
                if (tblParts.get(dbName + "." + tblName) == null) {
                    tblParts.put(dbName + "." + tblName, Sets.<Map<String, String>> newHashSet());
                }

                tblParts.get(dbName + "." + tblName).add(info.getPartKeyValues());
            }

        }

        // The id of the last fetched event is stored in the summary; with no events the summary id
        // is left unchanged.
        if (notifications.size() > 0) {
            HCatNotificationEvent lastEvent = notifications.get(notifications.size() - 1);
            summary.setLastSuccessfulEventId(lastEvent.getEventId());
        }

        return eventMap;
    }

    /**
     * Keys are equal when database, table and partition map all match, so a repeated object
     * replaces its earlier type.
     */
    private void addToEventMap(Map<EventInfo, String> eventMap, String dbName, String tblName, String newEventType, Map<String, String> partMap) {
        EventInfo info = new EventInfo(dbName, tblName, partMap);
        String existingEventType = eventMap.get(info);
        String effectiveEventType = getEffectiveEventType(existingEventType, newEventType);
        eventMap.put(info, effectiveEventType);
    }

    private List<Map<String, String>> getPartMapList(HCatNotificationEvent event) {
        HashMap<String, Object> message;
        try {
            // Parses the event message as JSON. An IOException is rethrown unchecked through
            // Throwables.propagate.
            message = new ObjectMapper().readValue(event.getMessage(), HashMap.class);
        } catch (IOException ioe) {
            throw Throwables.propagate(ioe);
        }

        if ("ALTER_PARTITION".equals(event.getEventType())) {
            // An alter event carries one partition spec under "keyValues", wrapped here into a
            // one-element list.
            return ImmutableList.of((Map<String, String>) message.get("keyValues"));
        } else if ("ADD_PARTITION".equals(event.getEventType()) || "DROP_PARTITION".equals(event.getEventType())) {
            return (List<Map<String, String>>) message.get("partitions");
        } else {
            return null;
        }
    }

    public IncrementalExporter(ChiveOptions options, JobSummary summary, IMetaStoreClient client, CatalogServiceClient impalaCatSvc) throws IOException, MetaException {
        super(options, summary, client, impalaCatSvc);
    }

    @VisibleForTesting
    static class EventInfo {
        private final String dbName, tblName;
        private final Map<String, String> partKeyValues;

        public EventInfo(String dbName, String tblName, Map<String, String> keyValues) {
            this.dbName = dbName;
            this.tblName = tblName;
            partKeyValues = keyValues;
        }

        public String getTblName() {
            return tblName;
        }

        public String getDbName() {
            return dbName;
        }

        public Map<String, String> getPartKeyValues() {
            return partKeyValues;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dbName, tblName, partKeyValues);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof EventInfo)) {
                return false;
            }
            EventInfo other = (EventInfo) obj;
            return Objects.equals(dbName, other.getDbName()) && Objects.equals(tblName, other.getTblName()) && Objects.equals(partKeyValues, other.getPartKeyValues());
        }

        @Override
        public String toString() {
            return "[dbName=" + dbName + ", tblName=" + tblName + ", partition=" + partKeyValues + "]";
        }
    }

    /**
     * Consolidates event types. Currently, return the latest event type.
     */
    private static String getEffectiveEventType(String existingEventType, String newEventType) {
        return newEventType;
    }

    /**
     * Built from a default HiveConf, so it uses whatever Hive configuration is on the classpath.
     */
    public static HCatClient createHCatClient() throws HCatException {
        return HCatClient.create(new HiveConf());
    }

    @Override
    protected Collection<String> getDatabases() throws TException {
        return ImmutableList.copyOf(dbTables.keySet());
    }

    @Override
    protected Collection<String> getTables(String dbName) throws Exception {
        Collection<String> tables = dbTables.get(dbName);
        if (tables == null) {
            return ImmutableList.of();
        }

        return ImmutableList.copyOf(tables);
    }

    @Override
    protected Collection<DropInfo> getDropInfos() throws Exception {
        return dropInfos;
    }

    @Override
    protected Collection<Map<String, String>> getPartitions(String dbName, String tblName) {
        Collection<Map<String, String>> parts = tblParts.get(dbName + "." + tblName);
        if (parts == null) {
            return ImmutableList.of();
        }

        return ImmutableList.copyOf(parts);
    }

    /**
     * For each recorded partition spec, orders its values by the table's partition keys and asks
     * the metastore for matching names. A limit of -1 returns every match, and results for all
     * specs are concatenated in one list.
     */
    @Override
    protected List<String> getPartitionNamesImpl(IMetaStoreClient metastore, Table table) throws TException {
        List<String> partitionNames = new LinkedList<>();
        Collection<Map<String, String>> parts = getPartitions(table.getDbName(), table.getTableName());

        for (Map<String, String> part : parts) {
            List<String> partValues = ChiveUtils.getPartitionValues(part, table.getPartitionKeys());
            partitionNames.addAll(metastore.listPartitionNames(table.getDbName(), table.getTableName(), partValues, (short) -1));
        }

        return partitionNames;
    }
}
