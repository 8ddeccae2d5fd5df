/*
 * Binds MeshEntity items for a BaseQuickAdapter list: convert casts each item and passes it to
 * bindEntity, which is empty here and protected so a subclass can supply the binding. The row
 * count is taken from MeshApplication.meshes rather than from the adapter's own data.
 */
package com.belvevex.network.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.entity.MeshEntity;

public class NetworkListAdapter extends BaseQuickAdapter {

    protected NetworkListAdapter(){
        super(0);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, Object o){
        MeshEntity entity = (MeshEntity)o;
        bindEntity(baseViewHolder, entity);
    }

    protected void bindEntity(BaseViewHolder holder, MeshEntity entity){

    }

    @Override
    public int getItemCount() {
        return MeshApplication.meshes.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
