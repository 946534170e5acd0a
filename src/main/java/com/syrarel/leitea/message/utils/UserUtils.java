/*
 * Maps user, group and system-notice data to local drawable images, and turns numeric sex and role
 * codes into Chinese labels. Each method ends in a fallback branch, so any unrecognised code or
 * name still gets an image or a label.
 */
package com.syrarel.leitea.message.utils;

import android.widget.ImageView;

import com.syrarel.leitea.R;

/**
 * 本地设置用户头像
 *
 */
public class UserUtils {
	
	
		/**
		 * 根据角色和性别设置头像，角色9为学生
		 * 
		 */
		public static void setUserAvatar(int role,int sex,ImageView userAvatar){
			// Every role other than 9, unknown codes included, gets the non-student headers; for
			// example role 8 with sex 1 shows the male focus header.
			if (role!=9) {
				if (sex == 0) {
					userAvatar.setImageResource(R.drawable.default_header_women_focus);
				}else{
					userAvatar.setImageResource(R.drawable.default_header_man_focus);
				}
			}else {
				if (sex == 0) {
					userAvatar.setImageResource(R.drawable.int_stu_famale);
				}else{
					userAvatar.setImageResource(R.drawable.int_stu_male);
				}
			}
		}
		
	
	/**
	 * 给群组设置头像
	 * 
	 * @param name
	 * @param userAvatar
	 */
	public static void setGroupAvatar(String name, ImageView userAvatar) {
		// Calling equals on the constant keeps a null name from throwing; a null name falls
		// through to the generic group icon.
		if("管理员".equals(name)){
			userAvatar.setImageResource(R.drawable.contact_manager);
		}else if("教师".equals(name)){
			userAvatar.setImageResource(R.drawable.contact_tea);
		}else{
			userAvatar.setImageResource(R.drawable.group_icon);
		}
	}
	/**
	 * 给系统消息设置头像
	 * @param msgName
	 * @param userAvatar
	 */
	public static void setSysNoticeAvatar(String msgName, ImageView userAvatar) {
		// All three branches set the same image, so every notice name, null included, gets that
		// image.
		if("考试通知".equals(msgName)){
			userAvatar.setImageResource(R.drawable.sys_msg);
		}else if("作业通知".equals(msgName)){
			userAvatar.setImageResource(R.drawable.sys_msg);
		}else{
			userAvatar.setImageResource(R.drawable.sys_msg);
		}
	}
	
	/**
	 * 获取性别
	 * 
	 * @param sex
	 * @return
	 */
	public static String getSex(int sex) {
		// Only 0 maps to female; any other value, such as 2 or -1, returns the male label.
		if (sex == 0) {
			return "女";
		} else {
			return "男";
		}
	}
	
	/**
	 * 获取角色，8为教师，9为学生
	 * 
	 * @param role
	 * @return
	 */
	public static String getRole(int role) {
		// Any code other than 8 or 9, such as 0, falls through to the administrator label.
		if (role == 8) {
			return "教师";
		} else if(role == 9){
			return "学生";
		}else{
			return "管理员";
		}
	}

}
