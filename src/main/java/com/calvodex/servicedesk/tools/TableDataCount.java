/*
 * Counts the rows of every table that ConnectionUtil lists, times each count query, and writes the
 * results as an HTML section placed at the top of TableDataCount.html in the logs/sps folder under
 * the server root. process() drives the run: it resolves the folder, fills the instance state
 * (tableCountMap, timeHash, noOfTables, totalTimeTaken, exceptionBuffer) through
 * getTableCountList, renders it in printTableCount, then records the collection time.
 * printTableCount reads that state, so it must run after getTableCountList, and the getters
 * reflect only the latest run.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TableDataCount {

    private String separator = File.separator;
    private String logDir = null;
    /**
     * Set from the size of the listed tables before any counting, so it can exceed the number of
     * tables actually counted.
     */
    private Integer noOfTables = 0;
    private TreeMap tableCountMap = null;
    private Hashtable timeHash = null;
    private StringBuffer exceptionBuffer = null;
    private Long totalTimeTaken = null;
    private static final String EMPTY = "";
    public static Object lockTableCountJsp = new Object();
    /**
     * Status values are Booleans: false means started, true means completed, and executionStatus
     * starts as completed.
     */
    public static final Boolean STARTED = false;
    public static final Boolean COMPLETED = true;

    public static Boolean executionStatus = COMPLETED;
    private static Logger logger = Logger.getLogger(TableDataCount.class.getName());

    /**
     * All exceptions are logged here, not thrown; if the log folder can't be resolved the result
     * is null, and if writing the report fails the last-collected time is not updated.
     */
    public ArrayList process() {

        ArrayList tableCountList = null;
        try {
            logger.log(Level.INFO, "Table Data Count application invoked");

            logDir = getSPSLogDirectory();
            tableCountList = getTableCountList();
            printTableCount(tableCountList);

            logger.log(Level.INFO, "Table Data Count application executed successfully");
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            Date currentDate = new Date();
            StabilityGlobalConfigUtil.getInstance().updateStabilityGlobalConfigValue("LastCollectedDateTime", "TableDataCount", sdf.format(currentDate));

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while processing the application", ex);
        }

        return tableCountList;
    }

    public Map getTableCountMap() {
        return tableCountMap;
    }

    public Hashtable getTimeCountHash() {
        return timeHash;
    }

    public StringBuffer getExceptionBuffer() {
        return exceptionBuffer;
    }

    public Long getTotalTimeTaken() {
        return totalTimeTaken;
    }

    public Integer getNoOfTables() {
        return noOfTables;
    }

    /**
     * Any exception inside the loop ends it, so tables after the failing one are missing from both
     * maps, while earlier results are kept and still ordered and returned.
     */
    private ArrayList getTableCountList() throws SQLException, Exception {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        tableCountMap = new TreeMap();
        timeHash = new Hashtable();

        // Groups table names by their row count so the sort below can order tables by count;
        // tables with equal counts share one list.
        TreeMap countMap = new TreeMap();

        long initTime = System.currentTimeMillis();
        exceptionBuffer = new StringBuffer();

        try {
            conn = ConnectionUtil.getConnectionNewImpl();
            logger.log(Level.INFO, "Connection created successfully");
            List tables = ConnectionUtil.getTbLstFrTDetails(conn);

            noOfTables = tables.size();

            for (int i = 0; i < tables.size(); i++) {

                String tableName = (String) tables.get(i);

                TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
                // Relies on the bracketed, comma-separated text form of the key column list, e.g.
                // "[ID, NAME]" becomes "ID, NAME", splits to ["ID", " NAME"], and the first entry
                // trimmed gives "ID".
                String primaryColumnName = tabDef.getPrimaryKey().getColumnList().toString();
                String[] columnNames = primaryColumnName.substring(1, primaryColumnName.length() - 1).split(",");
                String pkColumnName = columnNames[0].trim();
                String sql = "Select count(?) from "+tableName;
                // Timing covers only executeQuery, not reading the result row, and is stored in
                // milliseconds.
                long startTime = System.currentTimeMillis();
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, pkColumnName);
                set = stmt.executeQuery();
                long endTime = System.currentTimeMillis();
                int count = 0;
                // Keeps the value of the last row read; if no row comes back the count stays 0.
                while (set.next()) {
                    count = set.getInt(1);
                }
                set.close();
                stmt.close();
                tableCountMap.put(tableName, count);
                timeHash.put(tableName, (endTime - startTime));

                ArrayList list = null;
                if (countMap.containsKey(count)) {
                    list = (ArrayList) countMap.get(count);
                } else {
                    list = new ArrayList();
                }
                list.add(tableName);
                countMap.put(count, list);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            try {
                if (set != null) {
                    set.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            if (conn != null && !conn.isClosed()) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }

            // Runs after the connection is closed, whether or not counting succeeded.
            ConnectionUtil.shutDownDB();
            try {
                stmt.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        long compTime = System.currentTimeMillis();
        // Integer division truncates to whole seconds, e.g. 2,999 ms is reported as 2.
        totalTimeTaken = (compTime - initTime) / 1000;

        // Counts iterate in ascending order; inserting at the front yields tables sorted by count, largest first
        ArrayList tableOrder = new ArrayList();
        Iterator countIter = countMap.keySet().iterator();

        while (countIter.hasNext()) {
            Object key = countIter.next();
            ArrayList list = (ArrayList) countMap.get(key);

            for (int i = 0; i < list.size(); i++) {
                // Equal counts are reversed as well: with A=5, B=2, C=5 (A listed before C),
                // countMap is {2:[B], 5:[A,C]} and the result is [C, A, B].
                tableOrder.add(0, list.get(i));
            }
        }

        return tableOrder;
    }

    /**
     * Runs one collection; process already catches its own exceptions.
     */
    public static void main(String[] args) throws Exception {
        TableDataCount tabCount = new TableDataCount();

        try {
            tabCount.process();
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void printTableCount(List tableCountList) throws IOException {

        boolean isNewfile = false;
        File tableCountFile = new File(logDir + separator + "TableDataCount.html");
        File tableCountFileOld = new File(logDir + separator + "TableDataCountOld.html");
        if (!tableCountFile.exists()) {
            isNewfile = true;
        }
        // Size in whole megabytes, truncated, so rotation starts at 6 MB: 6,291,456 bytes gives 6,
        // while 6,291,455 gives 5 and keeps the file.
        int fileLength = (int) (tableCountFile.length() / (1024 * 1024));
        if (fileLength > 5) {
            // Moves the current report to TableDataCountOld.html, deleting an earlier old copy
            // first; after the rename the current file no longer exists, so no earlier content is
            // carried over.
            if(!tableCountFileOld.exists() && tableCountFile.exists()){
                tableCountFile.renameTo(tableCountFileOld);
            }else if(tableCountFileOld.exists() && tableCountFile.exists()){
                tableCountFileOld.delete();
                tableCountFile.renameTo(tableCountFileOld);
            }
            logger.log(Level.INFO, "TableDataCount.html has been Renamed and recreated because file size is large");
            // The html and body tags are written only in the section that starts a fresh file.
            isNewfile = true;
        }
        String existingContent = "";
        // The whole current report is read into memory because the writer below replaces the file,
        // and the old content is written back after the new section.
        if (tableCountFile.exists()) {
            try ( BufferedReader data = new BufferedReader(new FileReader(tableCountFile))) {
                String tmp;
                while ((tmp = data.readLine()) != null) {
                    existingContent = existingContent + tmp + "\n";
                }
            }
        }

        // Opens without append, truncating the file, so the newest section ends up first.
        FileWriter fileWriter = new FileWriter(logDir + separator + "TableDataCount.html");
        BufferedWriter out = new BufferedWriter(fileWriter);
        StringBuilder buffer = new StringBuilder();
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        buffer.append("TableDataCount generated on " + dateFormat.format(date));
        buffer.append("\n");
        if (isNewfile) {
            buffer.append("<html><body>");
        }
        buffer.append("Count of [" + noOfTables + "] tables is fetched in [" + totalTimeTaken + "]secs");

        buffer.append("<table  width='100%' cellspacing='0' cellpadding='0' border='1'>");

        buffer.append("<tr><th>");
        buffer.append("S.No.");
        buffer.append("\t");
        buffer.append("</th><th>");
        buffer.append("Table Name");
        buffer.append("\t");
        buffer.append("</th><th>");
        buffer.append("Count");
        buffer.append("\t");
        buffer.append("</th><th>");
        buffer.append("Time Taken (ms)");
        buffer.append("\t");
        buffer.append("</th></tr>");

        for (int i = 0; i < tableCountList.size(); i++) {
            String tableName = (String) tableCountList.get(i);
            buffer.append("<tr>");
            buffer.append("<td>");
            buffer.append(i + 1);
            buffer.append("\t");
            buffer.append("</td><td>");
            buffer.append(tableName);
            buffer.append("\t");
            buffer.append("</td><td>");
            // Tables come from the ordered list, and their count and time are looked up by name in
            // the maps filled during counting.
            buffer.append(tableCountMap.get(tableName));
            buffer.append("\t");
            buffer.append("</td><td>");
            buffer.append(timeHash.get(tableName));
            buffer.append("\t");
            buffer.append("</td></tr>");
        }

        buffer.append("</table>");
        buffer.append("\n");
        buffer.append("\n");

        if (isNewfile) {
            buffer.append("</body></html>");
        }

        // A line of 200 underscores separates this run's section from the older ones written
        // beneath it.
        StringBuffer symbol = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            symbol.append("_");
        }
        buffer.append(symbol);
        buffer.append("\n");

        out.write(buffer.toString());
        out.write(existingContent);
        out.close();
        fileWriter.close();
        logger.log(Level.INFO, "TableDataCount application is executed successfully and is available at {0} with name {1}", new Object[]{tableCountFile.getPath(), tableCountFile.getName()});
    }

    private String getSPSLogDirectory() throws Exception {
        // The root folder and "logs" are joined directly, with no separator inserted between them.
        String logDirectory = SDDataManager.getInstance().getRootDir() + "logs" + separator + "sps";
        logger.log(Level.INFO, "SPS Log directory is available at {0}", logDirectory);
        if (logDirectory != null && !logDirectory.equals(EMPTY)) {
            return logDirectory;
        } else {
            throw new Exception("SPS Log Directory cannot be empty");
        }
    }

}
