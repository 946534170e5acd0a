/*
 * Stores class membership rows (ClassUser) in a local SQLite database kept per account through
 * xUtils DbUtils. The constructor opens a database named after the logged-in account and creates
 * the ClassUser table if absent, so every later call works on that account's data. Rows are
 * matched by the pair of class ID and user ID: removal deletes matching rows, addOrUpdate reuses
 * an existing row's id so the save updates it, and saveClassUser inserts only when no match
 * exists. Database errors are printed and swallowed. The loader callbacks from BaseLoader do
 * nothing.
 */
package com.syrarel.leitea.classuser.loader;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.table.ClassUser;

import java.util.List;

public class ClassUserLoader extends BaseLoader
{
    private DbUtils mDbUtils;

    public ClassUserLoader(Context context) throws DbException
    {
        super(context);

        String loginName = ManagerFactory.managerFactory().accountManager().getLoginName();
        // For the login name "teacher1" the file is "teacher1_db", keeping each account's data
        // separate.
        mDbUtils = DbUtils.create(context, loginName + "_db");
        mDbUtils.createTableIfNotExist(ClassUser.class);
    }

    public void removeUserFromClass(int userID, int classID)
    {
        try
        {
            mDbUtils.delete(ClassUser.class, WhereBuilder.b("classID", "=", classID).and("userID", "=", userID));
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
    }

    public void addOrUpdateUserToClass(ClassUser classUser)
    {
        try
        {
            ClassUser cu = mDbUtils.findFirst(
                    Selector.from(ClassUser.class)
                            .where("classID", "=", classUser.getClassID())
                            .and("userID", "=", classUser.getUserID()));
            
            if (cu != null) {
                // Copying the stored id makes saveOrUpdate update that row instead of inserting a
                // duplicate for the same class and user.
                classUser.setId(cu.getId());
            }

            mDbUtils.saveOrUpdate(classUser);
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
    }

    public void addOrUpdateUsersToClass(List<ClassUser> classUsers)
    {
        // Each element does its own lookup and save, so a failure on one is printed and the loop
        // continues with the rest.
        for (int i = 0; i < classUsers.size(); ++i)
        {
            addOrUpdateUserToClass(classUsers.get(i));
        }
    }

    public void saveClassUser(ClassUser classUser)
    {
        try
        {
            ClassUser cu = mDbUtils.findFirst(
                    Selector.from(ClassUser.class)
                            .where("classID", "=", classUser.getClassID())
                            .and("userID", "=", classUser.getUserID()));
            // An existing row for this class and user is left unchanged.
            if (cu == null)
            {
                mDbUtils.saveOrUpdate(classUser);
            }
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
    }

    public void updateClassUserStatus(int userID, int status)
    {
        try
        {
            // Sets the status on every row of this user in the table, across all classes; both
            // values are ints formatted with %d.
            mDbUtils.execNonQuery(String.format("update c_classuser_tab set status = %d where userID = %d", status, userID));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleResponse(String repsonse)
    {
        // Reports every response as not handled.
        return false;
    }

    @Override
    public void handleFail()
    {

    }

    @Override
    public void handleCancel()
    {

    }

    @Override
    public void handleSucceed()
    {

    }

    @Override
    public void handleDestroy()
    {

    }
}
