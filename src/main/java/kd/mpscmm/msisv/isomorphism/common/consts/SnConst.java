/*
 * Lists the string keys of a serial-number relation entity: its entity name, the business bill's
 * type, ID, entry key and entry ID, their source-bill counterparts, a quantity and an entry
 * entity.
 */
package kd.mpscmm.msisv.isomorphism.common.consts;

public class SnConst {

	//序列号关系表
	public static final String SBS_BILLSNRELATION = "sbs_billsnrelation";

	//业务单据信息
	public static final String BILLTYPE = "billtype";
	public static final String BILLID = "billid";
	public static final String ENTRYKEY = "entrykey";
	public static final String ENTRYID = "entryid";

	//源头单据信息
	public static final String SRCBILLTYPE = "srcbilltype";
	public static final String SRCBILLID = "srcbillid";
	public static final String SRCENTRYKEY = "srcentrykey";
	public static final String SRCENTRYID = "srcentryid";
	public static final String QTY = "qty";
	public static final String ENTRYENTITY = "entryentity";
}
