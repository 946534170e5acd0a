/*
 * Starts group requests on a GroupLoader (create, update, fetch one group's detail, fetch a list)
 * and passes the results back to a GroupManagerCallback. Each public method builds a fresh
 * GroupLoader from the inherited mContext and registers an anonymous GroupLoaderCallback. That
 * listener forwards only failures and the one success event that matches the request, then the
 * request is started. No state is kept between calls, and onDestroy does nothing.
 */
package com.syrarel.leitea.group.manager;

import android.content.Context;

import com.syrarel.leitea.group.loader.GroupLoader;
import com.syrarel.leitea.group.model.GroupModel;
import com.syrarel.leitea.manager.BaseManager;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupManager extends BaseManager {

	public GroupManager(Context context) {
		super(context);
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Callers implement this; each request method invokes only onGetFailed or the single success
	 * method tied to that request.
	 */
	public interface GroupManagerCallback {
		void requestGroupModelsSuccessed(ArrayList<GroupModel> models);

		void requestGroupModelSuccessed(GroupModel model);

		void updateGroupSuccessed();

		void createGroupSuccessed(int groupId);

		void onGetFailed(String reason);
	}

	public void CreateGroup(HashMap<String, Object> map,
			final GroupManagerCallback callback) {
		// Each call builds its own loader, so the listener set below applies to this request only.
		GroupLoader loader = new GroupLoader(mContext);
		// Only failures and group creation are passed on here; the other loader events are ignored
		// for this request.
		loader.setGroupLoaderCallback(new GroupLoader.GroupLoaderCallback() {

			@Override
			public void onUpdateGroupSuccessed() {

			}

			@Override
			public void onRequestGroupModelsSuccessed(
					ArrayList<GroupModel> models) {

			}

			@Override
			public void onRequestGroupModelSuccessed(GroupModel model) {

			}

			@Override
			public void onRequestFailed(String reason) {
				// A null callback is allowed; results are then dropped without notice.
				if (callback != null) {
					callback.onGetFailed(reason);
				}
			}

			@Override
			public void onCreateGroupSuccessed(int groupId) {
				if (callback != null) {
					callback.createGroupSuccessed(groupId);
				}
			}
		});
		// The listener is registered before the request starts, so a result delivered straight
		// away still has somewhere to go.
		loader.createGroup(map);
	}
	
	public void updateGroup(int groupId, String act,
			final GroupManagerCallback callback) {
		GroupLoader loader = new GroupLoader(mContext);
		loader.setGroupLoaderCallback(new GroupLoader.GroupLoaderCallback() {

			@Override
			public void onUpdateGroupSuccessed() {
				if (callback != null) {
					callback.updateGroupSuccessed();
				}
			}

			@Override
			public void onRequestGroupModelsSuccessed(
					ArrayList<GroupModel> models) {

			}

			@Override
			public void onRequestGroupModelSuccessed(GroupModel model) {
				
			}

			@Override
			public void onRequestFailed(String reason) {
				if (callback != null) {
					callback.onGetFailed(reason);
				}
			}

			@Override
			public void onCreateGroupSuccessed(int groupId) {

			}
		});
		// act is forwarded unchanged; how it is interpreted is left to GroupLoader.
		loader.updateGroup(groupId, act);
	}

	public void getGroupDetail(int groupId, final GroupManagerCallback callback) {
		GroupLoader loader = new GroupLoader(mContext);
		loader.setGroupLoaderCallback(new GroupLoader.GroupLoaderCallback() {

			@Override
			public void onUpdateGroupSuccessed() {
				
			}

			@Override
			public void onRequestGroupModelsSuccessed(
					ArrayList<GroupModel> models) {
				
			}

			@Override
			public void onRequestGroupModelSuccessed(GroupModel model) {
				if (callback != null) {
					callback.requestGroupModelSuccessed(model);
				}
			}

			@Override
			public void onRequestFailed(String reason) {
				if (callback != null) {
					callback.onGetFailed(reason);
				}
			}

			@Override
			public void onCreateGroupSuccessed(int groupId) {
				
			}
		});
		// On success, the detail arrives through onRequestGroupModelSuccessed as a single
		// GroupModel.
		loader.requestGroupDetail(groupId);
	}

	public void getGroupList(int course_id, int chapter_id, int masterId,
			final GroupManagerCallback callback) {
		GroupLoader loader = new GroupLoader(mContext);
		loader.setGroupLoaderCallback(new GroupLoader.GroupLoaderCallback() {

			@Override
			public void onUpdateGroupSuccessed() {
				
			}

			@Override
			public void onRequestGroupModelsSuccessed(
					ArrayList<GroupModel> models) {
				if (callback != null) {
					callback.requestGroupModelsSuccessed(models);
				}
			}
			@Override
			public void onRequestGroupModelSuccessed(GroupModel model) {
				
			}

			@Override
			public void onRequestFailed(String reason) {
				if (callback != null) {
					callback.onGetFailed(reason);
				}
			}

			@Override
			public void onCreateGroupSuccessed(int groupId) {
				
			}
		});
		// All three ids are forwarded as given; the matching groups come back through
		// onRequestGroupModelsSuccessed.
		loader.requestGroupList(course_id,chapter_id, masterId);
	}

}
