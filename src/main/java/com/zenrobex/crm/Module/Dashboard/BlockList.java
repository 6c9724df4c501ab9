/*
 * Registers the dashboard block kinds and builds the seed rows for the block table.
 * getSystemBlocks creates one instance of each of six IBlock kinds. getByCode finds a kind through
 * a map keyed by each kind's BlockInfo code. getDefaultBlocks returns the Block objects and
 * configs that Block.createDatabase inserts when the table is created. Because both sides use the
 * same BlockInfo codes, a stored block's code resolves back to its kind through getByCode.
 */
package com.zenrobex.crm.Module.Dashboard;

import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Dashboard.Blocks.CustomerBlock;
import com.zenrobex.crm.Module.Dashboard.Blocks.EmailBlock;
import com.zenrobex.crm.Module.Dashboard.Blocks.ReportBlock;
import com.zenrobex.crm.Module.Dashboard.Blocks.SimpleBlock;
import com.zenrobex.crm.Module.Dashboard.Blocks.SmsBlock;
import com.zenrobex.crm.Module.Report.ReportType;
import com.zenrobex.crm.R;
import com.zenrobex.crm.ZenrobexApp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BlockList {

    /**
     * Returns fresh instances on every call, one per kind, six in all.
     */
    public static List<IBlock> getSystemBlocks(){
        List<IBlock> blocks = new LinkedList<>();
        blocks.add(new FormBlock() );
        blocks.add(new ReportBlock() );
        blocks.add(new SimpleBlock() );
        blocks.add(new CustomerBlock());
        blocks.add(new EmailBlock() );
        blocks.add(new SmsBlock());
        return blocks;
    }
    /**
     * Filled on the first get_map call and reused afterwards; if two kinds shared a code, the
     * later one in getSystemBlocks would replace the earlier.
     */
    private static final Map<String, IBlock> _map = new HashMap<>();
    private static Map<String, IBlock> get_map(){
        if(_map.size() == 0) {
            for (IBlock block : getSystemBlocks() )
            {
                _map.put(block.getBlockInfo().getCode(), block);
            }
        }
        return _map;
    }
    /**
     * Returns null for a code that no kind declares.
     */
    public static IBlock getByCode(String code ){
        return get_map().get(code);
    }
    /**
     * Builds five system blocks with orders 1 to 5; the email and SMS blocks start disabled. Each
     * code is read from a fresh instance's BlockInfo, so it matches the keys getByCode uses.
     */
    public static List<Block> getDefaultBlocks(){
        List<Block> blocks = new LinkedList<>();
        ZenrobexApp.getContext();
        // The current user's demo flag changes only the report block: it picks that block's title
        // resource and decides whether its id config gets a preset value or stays empty.
        boolean isDemo =  UserCurrent.getInstance().isDemo;

        blocks.add(
                new Block()
                        .setOrder(1)
                        .setEnable(true)
                        .setSystem(true)
                        .setCode( new CustomerBlock().getBlockInfo().getCode())
                        .setTitleRes(R.string.abc_last_reg_customer)
                        .setConfig(new BlockConfig().setKey("mode").setValue("all"))
        );
        blocks.add(
                new Block()
                        .setOrder(2)
                        .setEnable(true)
                        .setSystem(true)
                        .setCode( new FormBlock().getBlockInfo().getCode())
                        .setTitleRes(R.string.abc_last_form)
                        .setConfig(new BlockConfig().setKey("id").setValue("0"))
        );
        blocks.add(
                new Block()
                        .setOrder(3)
                        .setEnable(false)
                        .setSystem(true)
                        .setCode( new EmailBlock().getBlockInfo().getCode())
                        .setTitleRes(R.string.abc_last_reg_all_email)
                        .setConfig(new BlockConfig().setKey("mode").setValue("all"))
        );

        blocks.add(
                new Block()
                        .setOrder(4)
                        .setSystem(true)
                        .setEnable(true)
                        .setCode( new ReportBlock().getBlockInfo().getCode())
                        .setTitleRes(isDemo? R.string.abc_default_dashboard_chart: R.string.abc_set_chart)
                        .setConfig(new BlockConfig().setKey("id").setValue( isDemo? "8D3306C4825E6D5": ""))
                        .setConfig(new BlockConfig().setKey("type").setValue(ReportType.column.getValue()))
        );
        blocks.add(
                new Block()
                        .setOrder(5)
                        .setEnable(false)
                        .setSystem(true)
                        .setCode( new SmsBlock().getBlockInfo().getCode())
                        .setTitleRes(R.string.abc_last_reg_all_sms)
                        .setConfig(new BlockConfig().setKey("mode").setValue("all"))
        );


        return blocks;
    }
}
