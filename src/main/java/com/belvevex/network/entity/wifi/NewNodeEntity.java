package com.belvevex.network.entity.wifi;

/**
 * A node found for adding to the mesh (/GetNewNodeSnList). Gson fills GetNewNode (the node's
 * code); addStatus is local: 0 found, 1 adding, 2 failed, 3 done.
 */
public class NewNodeEntity {
    private String GetNewNode;
    private int addStatus;

    public String getGetNewNode() {
        return GetNewNode;
    }

    public int getAddStatus() {
        return addStatus;
    }

    public void setAddStatus(int addStatus) {
        this.addStatus = addStatus;
    }
}
