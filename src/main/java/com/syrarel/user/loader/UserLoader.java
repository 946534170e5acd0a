/*
 * Loads user records for one user or for a whole class, from the server when the network is up and
 * from a per-login SQLite database otherwise. Callers set the callback and the user or class id,
 * then call a request method. Each request records requestType, which later picks the parsing in
 * handleResponse and the callback in handleSucceed and handleFail. Online replies are parsed from
 * JSON and written back to the local tables, so offline reads serve the last fetched data.
 * queryUsers and the find and save helpers read and write the local database only.
 */
package com.syrarel.user.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.classuser.loader.ClassUserLoader;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.table.ClassUser;
import com.syrarel.table.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoader extends BaseLoader{

	/**
	 * Database named after the current login name plus _db, so each account keeps its own user
	 * cache.
	 */
	private DbUtils mDbUtils;
	private final int REQUEST_USER_TYPE=1;
	private final int REQUEST_USERS_TYPE=2;
	private final int REQUEST_USER_BY_USERNAME_TYPE=3;
	private final String REQUEST_USERS_FORMAT="%s/class/getClassInfo/%d";
	private final String REQUEST_USER_FORMAT="%s/auth/getUserByUserID/%d";
	private final String REQUEST_USERBYNAME_FORMAT="%s/auth/getUserByUserID/%s";
	/**
	 * Set at the start of each request and read by handleResponse, handleSucceed and handleFail to
	 * choose the branch for the pending reply.
	 */
	private int requestType;
	
	private UserCallback mCallback;
	
	/**
	 * Results of the last request, filled in before handleSucceed passes them to the callback.
	 */
	private UserInfo mUser;
	private List<UserInfo> mUsers;
	private int mClassId;//指某班级，通过班级id获取用户信息列表
	private int mUserId;//指某用户，通过用户id获取用户信息
	
	public interface UserCallback{
		public void onRequestUserSuccessed(UserInfo user);
		public void onRequestUserFailed();
		public void onRequestUsersSuccessed(List<UserInfo> users);
		public void onRequestUsersFailed();
	}
	
	/**
	 * Creates the user table if it is absent; the account manager must already know the login
	 * name, since it names the database.
	 */
	public UserLoader(Context context) throws DbException {
		super(context);
		String loginname = ManagerFactory.managerFactory().accountManager().getLoginName();
		mDbUtils = DbUtils.create(context,loginname+"_db");
		mDbUtils.createTableIfNotExist(UserInfo.class);
	}
	
	/**
	 * 请求回调函数
	 * @param callback
	 */
	public void setCallback(UserCallback callback){
		this.mCallback=callback;
	}

	public void setUserId(int userId){
		this.mUserId=userId;
	}
	
	public void setClassId(int classId){
		this.mClassId=classId;
	}

	/**
	 * Offline, the lookup by mUserId runs on a worker thread, and the Handler posts message 1 or 0
	 * back so that handleSucceed or handleFail runs on the thread that created it.
	 */
	public void requestUser(){
		requestType=REQUEST_USER_TYPE;
		
		if(!isNetworkAvailable()){
			// Creating a Handler here needs a Looper on the calling thread.
			mHttpHandler=new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					switch(msg.what){
					case 1:
						handleSucceed();
						break;
					case 0:
						handleFail();
						break;
					}
				}
			};
			
			mHttpThread=new Thread(){
				public void run() {
					super.run();
					try {
						mUser=mDbUtils.findById(UserInfo.class, mUserId);
						mHttpHandler.sendEmptyMessage(1);
					} catch (DbException e) {
						e.printStackTrace();
						mHttpHandler.sendEmptyMessage(0);
					}
				};
			};
			mHttpThread.start();
		}else{
			// With mUserId 42, the URL becomes SERVICE_HOST followed by /auth/getUserByUserID/42.
			mUrl=String.format(REQUEST_USER_FORMAT, SERVICE_HOST,mUserId);
			setUrl(mUrl);
			executeGet();
		}

	}

	
	/**
	 * Shares REQUEST_USER_TYPE with requestUser, so the reply is parsed and reported through the
	 * single-user callbacks; offline, the lookup runs on the calling thread rather than a worker.
	 */
	public void requestUserByUserName(String username){
		requestType=REQUEST_USER_TYPE;
		
		if(!isNetworkAvailable()){
			try {
				mUser=findUserByUserName(username);
				handleSucceed();
			} catch (DbException e) {
				e.printStackTrace();
				handleFail();
			}			
		}else{
			// The username is put into the same path segment that the id-based request uses.
			mUrl=String.format(REQUEST_USERBYNAME_FORMAT, SERVICE_HOST,username);
			setUrl(mUrl);
			executeGet();
		}

	}
	
	/**
	 * Offline, it joins the user table to the class membership table for mClassId and rebuilds
	 * UserInfo objects field by field; online, it fetches the class's users as a JSON array.
	 */
	public void requestUsers(){
		requestType=REQUEST_USERS_TYPE;
		
		if(!isNetworkAvailable()){
			mHttpHandler=new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					switch(msg.what){
					case 1:
						handleSucceed();
						break;
					case 0:
						handleFail();
						break;
					}
				}
			};
			
			mHttpThread=new Thread(){
				public void run() {
					super.run();
					try {
						// distinct lists a user only once even if the join yields several
						// membership rows for this class.
						List<DbModel> dbmUsers = mDbUtils.findDbModelAll(new SqlInfo("select distinct user.* from u_user_tab user join c_classuser_tab cu on user.userID = cu.userID where cu.classID="+mClassId));
						// When the result is null, no message is sent, so neither callback fires.
						if(dbmUsers!=null){
							mUsers=new ArrayList<UserInfo>();
							for(int i=0;i<dbmUsers.size();i++){
								DbModel dbmuser = dbmUsers.get(i);
								UserInfo user=new UserInfo();
								user.setUserID(dbmuser.getInt("userID"));
								user.setUserName(dbmuser.getString("userName"));
								user.setName(dbmuser.getString("name"));
								user.setEmail(dbmuser.getString("email"));
								user.setRemark(dbmuser.getString("remark"));
								user.setRole(dbmuser.getInt("role"));
								user.setSex(dbmuser.getInt("sex"));
								user.setStudentID(dbmuser.getString("studentID"));
								user.setTelphone(dbmuser.getString("telphone"));
								mUsers.add(user);
							}
							
							mHttpHandler.sendEmptyMessage(1);
						}
					} catch (DbException e) {
						e.printStackTrace();
						mHttpHandler.sendEmptyMessage(0);
					}
				};
			};
			mHttpThread.setPriority(Thread.MAX_PRIORITY);
			mHttpThread.start();
		}else{
			mUrl=String.format(REQUEST_USERS_FORMAT, SERVICE_HOST,mClassId);
			setUrl(mUrl);
			executeGet();
		}

	}
	
	public interface ClassUserMapCallback{
		public void onGetUsersMapSuccessed(HashMap<Integer, List<UserInfo>> users);
	}
	
	/**
	 * Groups the users of classID by role from the local database, on a new thread; the callback
	 * runs on that thread, not the caller's. The map always holds lists for ROLE_STU and ROLE_TEA,
	 * and any other role gets its own list when first seen. If the query fails, the error is only
	 * logged and the callback still gets the map with those two empty lists.
	 */
	public void queryUsers(int classID,final ClassUserMapCallback callback){
		Thread t = new Thread(){
			public void run() {
				HashMap<Integer, List<UserInfo>> users = new HashMap<Integer, List<UserInfo>>();
				users.put(UserInfo.ROLE_STU, new ArrayList<UserInfo>());
				users.put(UserInfo.ROLE_TEA, new ArrayList<UserInfo>());
				
				try {
					// classID is passed as a bound argument; only the listed columns are selected,
					// so email, telphone and remark stay unset.
					List<DbModel> dbmUsers = mDbUtils.findDbModelAll(new SqlInfo("select user.userID, user.userName,user.name, user.role, user.sex, user.studentID from u_user_tab user join c_classuser_tab cu on user.userID = cu.userID and cu.classID=?",classID));
					if(dbmUsers!=null){
						for(int i=0;i<dbmUsers.size();i++){
							DbModel dbmuser = dbmUsers.get(i);
							UserInfo user = new UserInfo();
							user.setUserID(dbmuser.getInt("userID"));
							user.setUserName(dbmuser.getString("userName"));
							user.setName(dbmuser.getString("name"));
							user.setRole(dbmuser.getInt("role"));
							user.setSex(dbmuser.getInt("sex"));
							user.setStudentID(dbmuser.getString("studentID"));
							if(!users.containsKey(user.getRole()))
								users.put(user.getRole(), new ArrayList<UserInfo>());
							users.get(user.getRole()).add(user);
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				callback.onGetUsersMapSuccessed(users);
			};
		};
		t.start();
	}
	
	/**
	 * Both finders run synchronously on the caller's thread and read only the local table.
	 */
	public UserInfo findUserByUserID(int userID) throws DbException{
		return mDbUtils.findById(UserInfo.class, userID);
	}
	
	public UserInfo findUserByUserName(String userName) throws DbException{
		return mDbUtils.findFirst(Selector.from(UserInfo.class).where("userName", "=", userName));
	}
	
	/**
	 * Inserts or updates by primary key; a database error is only logged and not reported.
	 */
	public void saveUser(UserInfo user){
		try {
			mDbUtils.saveOrUpdate(user);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handleCancel() {
		
	}

	/**
	 * Returns true once the body parses as JSON, even if some database saves failed, since those
	 * errors are only logged; returns false on a JSON error.
	 */
	@Override
	public boolean handleResponse(String repsonse) {
		switch(requestType){
		case REQUEST_USER_TYPE:
			try {
				JSONObject jsonUser = new JSONObject(repsonse);
				mUser=parseUser(jsonUser);
				try {
					mDbUtils.saveOrUpdate(mUser);
				} catch (DbException e) {
					e.printStackTrace();
				}
				return true;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
		case REQUEST_USERS_TYPE:
			try {
				JSONArray jsonUsers = new JSONArray(repsonse);
				mUsers = new ArrayList<UserInfo>();
				ClassUserLoader cuLoader = null;
				try {
					cuLoader = new ClassUserLoader(mContext);
				} catch (DbException e2) {
					e2.printStackTrace();
				}
				try {
					// Existing membership rows for mClassId are deleted before the new list is
					// written, so the table reflects only the latest reply; if ClassUserLoader
					// could not be created, the rows are still deleted but none are re-added.
					mDbUtils.execNonQuery("delete from c_classuser_tab where classID = "+mClassId);
				} catch (DbException e1) {
					e1.printStackTrace();
				}
				for(int i=0;i<jsonUsers.length();i++){
					
					// An element that is not an object throws JSONException, which ends the loop
					// and makes the method return false, with the earlier users already saved.
					UserInfo user = parseUser(jsonUsers.getJSONObject(i));
					try {
						mUsers.add(user);
						mDbUtils.saveOrUpdate(user);
						if(cuLoader!=null){
							ClassUser cu = new ClassUser();
							cu.setClassID(mClassId);
							// The user id is stored as a string in ClassUser, and the user's role
							// doubles as its user type.
							cu.setUserID(""+user.getUserID());
							cu.setUserType(user.getRole());
							cuLoader.saveClassUser(cu);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}

				return true;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return false;
	}
	
	/**
	 * Copies each JSON key into the UserInfo field of the same name; what an absent key yields
	 * depends on JsonUtil.
	 */
	private UserInfo parseUser(JSONObject jsonUser){
		UserInfo user=new UserInfo();
		
		user.setUserID(JsonUtil.getInt(jsonUser, "userID"));
		user.setUserName(JsonUtil.getString(jsonUser, "userName"));
		user.setName(JsonUtil.getString(jsonUser, "name"));
		user.setStudentID(JsonUtil.getString(jsonUser, "studentID"));
		user.setEmail(JsonUtil.getString(jsonUser, "email"));
		user.setTelphone(JsonUtil.getString(jsonUser, "telphone"));
		user.setSex(JsonUtil.getInt(jsonUser, "sex"));
		user.setRole(JsonUtil.getInt(jsonUser, "role"));
		user.setRemark(JsonUtil.getString(jsonUser, "remark"));
		
		return user;
	}

	/**
	 * Passes the result of the current request type to the callback and does nothing when no
	 * callback is set; handleFail below mirrors this for failures.
	 */
	@Override
	public void handleSucceed() {
		switch(requestType){
		case REQUEST_USER_TYPE:
			if(mCallback!=null) mCallback.onRequestUserSuccessed(mUser);
			break;
		case REQUEST_USERS_TYPE:
			if(mCallback!=null) mCallback.onRequestUsersSuccessed(mUsers);
			break;
		}
	}

	@Override
	public void handleFail() {
		switch(requestType){
		case REQUEST_USER_TYPE:
			if(mCallback!=null) mCallback.onRequestUserFailed();
			break;
		case REQUEST_USERS_TYPE:
			if(mCallback!=null) mCallback.onRequestUsersFailed();
			break;
		}
	}

	@Override
	public void handleDestroy() {
		
	}

}
