/*
 * Supplies the backup archive password to the framework's backup by decrypting the BACKUP_PASSWORD
 * value stored under category BackupRestore in GlobalConfig. The params argument is not used, and
 * any failure is rethrown as PasswordException.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.exception.PasswordException;

public class BackUpRestorePasswordProvider
{
    public BackUpRestorePasswordProvider()
    {
    }

    public String getPassword(BackupDBParams params) throws PasswordException
    {
        try
        {
            return CryptoUtil.decrypt(GlobalConfigUtil.getInstance().getGlobalConfigValue("BACKUP_PASSWORD", "BackupRestore"));
        }
        catch (Exception e)
        {
            throw new PasswordException("Cannot read the backup password", e);
        }
    }
}
