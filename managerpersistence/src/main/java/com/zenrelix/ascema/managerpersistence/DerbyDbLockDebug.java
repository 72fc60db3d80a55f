/*
 * Every five seconds (fixedRate) reads Derby's SYSCS_DIAG.LOCK_TABLE and logs one INFO message: a
 * header, then one line per lock with columns separated by a tab and "|". An SQLException is
 * logged as SEVERE with its message only.
 */
package com.zenrelix.ascema.managerpersistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class DerbyDbLockDebug
{
    @Autowired
    private DataSource dataSource;
    
    private  static final  Logger LOG = Logger.getLogger(DerbyDbLockDebug.class.getName());
    
    @Scheduled(fixedRate = 5000)
    public void dumpLockTable()
    {
        try (Connection connection = dataSource.getConnection())
        {
            PreparedStatement ps = connection.prepareStatement("SELECT * FROM SYSCS_DIAG.LOCK_TABLE");
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columns = rsmd.getColumnCount();
            StringBuilder sb = new StringBuilder();
            sb.append("Lock Table\n");
            while (rs.next())
            {
                // JDBC columns are 1-based; a SQL NULL appends "null".
                for (int col = 1; col <= columns; col++)
                {
                    sb.append(rs.getString(col)).append("\t|");                  

                }
                 sb.append("\n");
            }
            LOG.info(sb.toString());
        } catch(SQLException sqle)
        {
            LOG.severe(sqle.getMessage());
        }
    }
}
