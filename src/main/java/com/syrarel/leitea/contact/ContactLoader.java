/*
 * Fetches the signed-in user's contact list from the server, turns it into a ContactModel, caches
 * it and reports the outcome to a listener. A caller sets a ContactLoaderCallback on the shared
 * instance and calls requestContacts, which starts a GET through BaseLoader. handleResponse parses
 * the JSON reply into groups and users and leaves the result in mContact. It also stores the model
 * in ACache under the login name and sends a "contact" broadcast. handleSucceed and handleFail
 * pass the result to the callback. getContact serves the model from memory, or else from that
 * cache entry.
 */
package com.syrarel.leitea.contact;

import android.content.Context;
import android.content.Intent;

import com.syrarel.leitea.core.ACache;
import com.syrarel.leitea.contact.model.ContactGroup;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.table.UserInfo;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* Description: contact list loader
*/  
public class ContactLoader extends BaseLoader {

    /**
     * SERVICE_HOST fills the %s and the user id fills the %d, so id 42 gives the host followed by
     * /message/getSelPeopleList/42.
     */
    private final String REQUEST_CONTACT_LIST_URL        = "%s/message/getSelPeopleList/%d";
    public static ContactLoader mLoader                  = null;
    public ContactLoaderCallback mCallback               = null;
    private ContactModel mContact;

    private ContactLoader(Context context) {
        super(context);
    }

    /**
     * Only the context from the first call is kept; every later call returns that same instance
     * whatever context it passes.
     */
    public static ContactLoader getLoader(Context context) {
        if (mLoader == null) {
            mLoader = new ContactLoader(context);
        }
        return mLoader;
    }

    public void setContactLoaderCallback(ContactLoaderCallback callback) {
        mCallback = callback;
    }

    /**
     * Builds the request URL for the given user, logs it, and starts the GET through BaseLoader.
     */
    public void requestContacts(int userID) {
        String url = String.format(REQUEST_CONTACT_LIST_URL, SERVICE_HOST, userID);
        LogUtil.err(url);
        setUrl(url);
        executeGet();
    }

    /**
     * Restores the model lazily from ACache, using the same login-name + "_contact" key that
     * handleResponse writes. It returns null when neither memory nor the cache holds a model.
     */
    public ContactModel getContact() {
        if (mContact == null) {
            String loginame = ManagerFactory.managerFactory().accountManager().getLoginName();
            Object obj = ACache.get(mContext).getAsObject(loginame + "_contact");
            if (obj != null) {
                mContact = (ContactModel) obj;
            }
        }
        return mContact;
    }

    public interface ContactLoaderCallback {

        public void onRequestContactSuccessed(ContactModel contact);

        public void onRequestContactFailed();

    }

    @Override
    public boolean handleResponse(String repsonse) {
        try {
            if (StringUtil.valid(repsonse)) {
                mContact = new ContactModel();
                int selfId = ManagerFactory.managerFactory().accountManager().getUserId();
                // An id of -1 means there is no logged-in user to filter out, so parsing stops
                // here.
                if (selfId == -1) {
                    return false;
                }
                JSONObject contactJson = new JSONObject(repsonse);
                JSONArray groupsJa = contactJson.getJSONArray("groups");
                JSONArray usersJa = contactJson.getJSONArray("users");

                // Groups are added before users because addGroupUser attaches a user only to a
                // group already in the model.
                for (int j = 0; j < groupsJa.length(); j++) {
                    JSONObject groupJson = groupsJa.getJSONObject(j);
                    ContactGroup group = new ContactGroup();
                    group.setGroupID(JsonUtil.getInt(groupJson, "contactGroupID"));
                    group.setGroupType(JsonUtil.getInt(groupJson, "groupType"));
                    group.setName(JsonUtil.getString(groupJson, "name"));
                    mContact.addGroup(group);
                }

                for (int j = 0; j < usersJa.length(); j++) {
                    JSONObject userJson = usersJa.getJSONObject(j);
                    int userID = JsonUtil.getInt(userJson, "userID");
                    // The logged-in user is left out of their own contact list.
                    if (userID == selfId) {
                        continue;
                    }
                    ContactUser user = new ContactUser();
                    user.setGroupID(JsonUtil.getInt(userJson, "groupID"));
                    user.setName(JsonUtil.getString(userJson, "name"));
                    user.setStudentID(JsonUtil.getString(userJson, "studentID"));
                    user.setUserName(JsonUtil.getString(userJson, "userName"));
                    user.setUserID(userID);
                    int role = JsonUtil.getInt(userJson, "role");

                    // no role given: derive it from the group
                    if (role == -1) {
                        // A role of -1 is treated as missing and is taken from the group id: group
                        // 5 gives ROLE_STU, group 2 gives ROLE_TEA, and group 1 or 0 gives role 1.
                        if (user.getGroupID() > 2) {
                            role = UserInfo.ROLE_STU;
                        } else if (user.getGroupID() == 2) {
                            role = UserInfo.ROLE_TEA;
                        } else {
                            role = 1;
                        }
                    }
                    user.setRole(role);
                    String sex = JsonUtil.getString(userJson, "sex");
                    // An empty string or "1" maps to 1, and any other value, such as "0" or "2",
                    // maps to 0.
                    user.setSex(sex.equals("") ? 1 : sex.equals("1") ? 1 : 0);
                    mContact.addGroupUser(user.getGroupID(), user);
                }

                // Sorts the model's own group list in place so that groups appear in ascending id
                // order.
                Collections.sort(mContact.getGroups(), new Comparator<ContactGroup>() {

                    @Override
                    public int compare(ContactGroup lhs, ContactGroup rhs) {
                        return lhs.getGroupID() - rhs.getGroupID();
                    }
                });

                String username = ManagerFactory.managerFactory().accountManager().getLoginName();
                // The old entry is removed before the new model is stored under the key that
                // getContact reads.
                ACache.get(mContext).remove(username + "_contact");
                ACache.get(mContext).put(username + "_contact", mContact);

                // Tells any receivers listening for the "contact" action that fresh contact data
                // is cached.
                mContext.sendBroadcast(new Intent("contact"));
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the response is not valid or the JSON fails to parse.
        return false;
    }

    @Override
    public void handleSucceed() {
        // The callback is optional; with none set, success is not reported to anyone.
        if (mCallback != null) {
            mCallback.onRequestContactSuccessed(mContact);
        }
    }

    @Override
    public void handleCancel() {
    }

    @Override
    public void handleFail() {
        if (mCallback != null) {
            mCallback.onRequestContactFailed();
        }
    }

    @Override
    public void handleDestroy() {
    }

}
