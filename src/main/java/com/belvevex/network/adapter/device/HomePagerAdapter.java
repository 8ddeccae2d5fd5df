/*
 * Supplies a ViewPager with a list of page views and hides the first page while the current mesh
 * is in mode 3 or 4. The first page is kept at construction, so refreshMode can remove it or put
 * it back at index 0 when the mode in MeshApplication changes. refreshMode then calls
 * notifyDataSetChanged, and the pager asks getItemPosition where each page now sits: a page that
 * moved reports its new index, and a removed page reports POSITION_NONE. Pages are added to and
 * removed from the container directly.
 */
package com.belvevex.network.adapter.device;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.belvevex.network.application.MeshApplication;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter {
    /**
     * The caller's list is kept by reference and changed in place when the first page is removed
     * or reinserted.
     */
    private List<View> pages;
    private View firstPage;
    private int mode;

    public HomePagerAdapter(List<View> pages){
        this.pages = pages;
        // The pages list must not be empty, because get(0) runs before any mode check. The first
        // page is captured before it can be removed, so it can be restored later.
        firstPage=this.pages.get(0);
        mode=MeshApplication.getCurrentMode();
        if (mode==3||mode==4){
            this.pages.remove(firstPage);
        }
    }

    public boolean refreshMode(){
        // Only a change from the cached mode does any work. For example, if the cached mode is 1
        // and the new mode is 3, the first page is removed, getCount drops by one and the method
        // returns true.
        if (mode!=MeshApplication.getCurrentMode()){
            mode=MeshApplication.getCurrentMode();
            if (mode==3||mode==4){
                this.pages.remove(firstPage);
            }else if (!this.pages.contains(firstPage)){
                this.pages.add(0,firstPage);
            }
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public int getItemPosition(Object object) {
        if ((object instanceof View)){
            if (pages.contains(object)){
                return pages.indexOf(object);
            }else{
                // -2 is PagerAdapter.POSITION_NONE, so the pager destroys the page that is no
                // longer in the list.
                return -2;
            }
        }
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pagerView=pages.get(position);
        // A page that still has a parent is removed from the container first, because addView
        // rejects a view that already has a parent.
        if (pagerView.getParent() != null) {
            destroyItem(container,position,pagerView);
        }
        container.addView(pagerView);
        return pagerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
