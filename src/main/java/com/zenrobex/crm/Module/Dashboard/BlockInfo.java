/*
 * Describes one kind of block: its code, which BlockList uses as the getByCode key and which fills
 * Block's code column, a title resource id, and two flags; each setter returns this for chaining.
 */
package com.zenrobex.crm.Module.Dashboard;

public class BlockInfo {
    private String code;
    private int titleRes;
    private boolean allowDuplicate;
    private boolean isManage;
    public int getTitleRes() {
        return titleRes;
    }

    public BlockInfo setTitleRes(int titleRes ) {
        this.titleRes = titleRes;
        return this;
    }

    public boolean isAllowDuplicate() {
        return allowDuplicate;
    }

    public BlockInfo setAllowDuplicate(boolean allowDuplicate ) {
        this.allowDuplicate = allowDuplicate;
        return this;
    }

    public String getCode() {
        return code;
    }

    public BlockInfo setCode(String code ) {
        this.code = code;
        return this;
    }

    public boolean isManage() {
        return isManage;
    }

    public BlockInfo setIsManage(boolean manage) {
        isManage = manage;
        return this;
    }
}
