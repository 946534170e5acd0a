/*
 * Shared, lazily created single instance holding state for the class-test screens. It stores the
 * current question, its sub-question ids, the pagers, the activity, and every registered audio and
 * video player. Players register through addPlayers and addSurfacePlayers, and mediaPause and
 * mediaStop then reach each of them. setClassTestDetail must run before scrollToNextBySubId or
 * viewScrollTo, and a second pager and the first pager must already be set. clearData drops the
 * screen references but keeps the instance.
 */
package com.syrarel.leitea.classtest.ui.utils;

import android.support.v4.view.ViewPager;

import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.activity.ClassTestActivity;
import com.syrarel.leitea.classtest.ui.audio.Player;
import com.syrarel.leitea.classtest.ui.video.SurfacePlayer;
import com.syrarel.leitea.classtest.ui.view.ClassTestFirstViewPager;

import java.util.ArrayList;
import java.util.List;

public class RecordHelper {
    private static RecordHelper recordHelper = null;

    /**
     * The first call creates the instance, and every later call returns that same object.
     * clearData does not reset it.
     */
    public static RecordHelper getInstance() {

        if (recordHelper == null) {

            recordHelper = new RecordHelper();

        }
        return recordHelper;
    }

    public TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity questionsEntity;
    public ClassTestFirstViewPager firstViewPager;
    public List<Integer> idList;

    /**
     * These lists start empty and are emptied in place by clearData, never replaced.
     */
    public List<ViewPager> secondViewPager = new ArrayList<>();
    public List<SurfacePlayer> surfacePlayers = new ArrayList<>();
    public List<Player> players = new ArrayList<>();

    public void addPlayers(Player player){
        players.add(player);
    }

    public void addSurfacePlayers(SurfacePlayer surfacePlayer){
        surfacePlayers.add(surfacePlayer);
    }

    public List<SurfacePlayer> getSurfacePlayers(){
        return surfacePlayers;
    }

    public void setFirstViewPager(ClassTestFirstViewPager firstViewPager) {
        this.firstViewPager = firstViewPager;
    }

    public RecordHelper getRecordHelper() {
        return recordHelper;
    }

    public List<Integer> getIdList() {
        return idList;
    }


    public TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity getClassTestDetail() {
        return questionsEntity;
    }

    /**
     * Rebuilds idList in sub-question order, so index i in idList matches index i in
     * getSubQuestions(). viewScrollTo and scrollToNextBySubId depend on that match.
     */
    public void setClassTestDetail(TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity questionsEntity) {
        idList = new ArrayList<>();
        for (int j = 0; j < questionsEntity.getSubQuestions().size(); j++) {
            idList.add(questionsEntity.getSubQuestions().get(j).getId());
        }
        this.questionsEntity = questionsEntity;

    }

    public ClassTestActivity getClassTestActivity() {
        return classTestActivity;
    }

    public void setClassTestActivity(ClassTestActivity classTestActivity) {
        this.classTestActivity = classTestActivity;
    }

    public ClassTestActivity classTestActivity;

    public List<ViewPager> getSecondViewPager() {
        return secondViewPager;
    }

    public void addSecondViewPager(ViewPager secondViewPager) {
        this.secondViewPager.add(secondViewPager);
    }

    /**
     * Pauses each registered Player, then each SurfacePlayer. An empty list is simply skipped.
     */
    public void mediaPause(){
        if(players.size() > 0){
            for (Player p : players) {
                p.pause();
            }
        }
        if(surfacePlayers.size() > 0){
            for (SurfacePlayer p : surfacePlayers) {
                p.pause();
            }
        }
    }



    /**
     * Stops every registered player in the same order as mediaPause.
     */
    public void mediaStop(){
        if(players.size() > 0){
            for (Player p : players) {
                p.stop();
            }
        }
        if(surfacePlayers.size() > 0){
            for (SurfacePlayer p : surfacePlayers) {
                p.stop();
            }
        }
    }

    /**
     * questionsEntity is left as it was. If idList exists, it is emptied in place.
     */
    public void clearData(){
        secondViewPager.clear();

        classTestActivity = null;

        firstViewPager = null;

        if (idList != null) {
            idList.clear();
        }

        surfacePlayers.clear();

        players.clear();
    }

    /**
     * Finds the last index whose id matches and then scrolls to the following id. For example,
     * with idList [7, 9, 12] and id 9, position is 1, 1 <= 1, so it scrolls to 12. With id 12,
     * position is 2 > 1, so nothing happens. An id that is not in the list leaves position at 0
     * and scrolls to 9.
     */
    public void scrollToNextBySubId(int id) {
        int position = 0;
        for (int i = 0; i < idList.size(); i++) {
            if (id == idList.get(i)) {
                position = i;
            }
        }
        if (position <= idList.size() - 2) {
            viewScrollTo(idList.get(position + 1));
        }
    }

    /**
     * -1 means there is no target. A matching sub-question index is shown in the first registered
     * second pager, and the outer pager returns to page 0.
     */
    public void viewScrollTo(int subQuestion) {
        if (subQuestion != -1) {
            for (int i = 0; i < questionsEntity.getSubQuestions().size(); i++) {
                if (questionsEntity.getSubQuestions().get(i).getId() == subQuestion) {
                    secondViewPager.get(0).setCurrentItem(i);
                    firstViewPager.setCurrentItem(0);
                }
            }
        }

    }
}
