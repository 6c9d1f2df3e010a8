/*
 * Runs the edit form of a supplier price protocol. It reacts to changes in header fields and in
 * the material entry "entryentity1", and recomputes each row's prices, taxes, discounts and
 * amounts through the shared ICal calculator. It also narrows F7 lookup lists by what the form
 * already holds. Before a save or submit, it loads the other live protocols of the same supplier
 * and cancels the operation if one overlaps in dates and shares materials; in non-transferable
 * mode the overlap must also be in organization. Lifecycle hooks set defaults on creation, act on
 * renewal or copy instructions left in the parent page's AppCache, and fill the reject-record
 * entry; import hooks reject bad rows first and then replay the change handlers for each row.
 */
package kd.scm.pmm.formplugin.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.cal.ICal;
import kd.scm.pmm.common.util.PmmProtocolCalImpl;

/**
 * One instance serves as its own F7 listener for five basedata controls and as the tab listener of
 * "tabmain", as wired in registerListener.
 */
public class PmmProtocolEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {
	/**
	 * Held statically, so every form instance of this plugin shares one calculator; each call is
	 * given the model and entry key to work on.
	 */
	private static ICal cal = new PmmProtocolCalImpl();

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		// The property name is the same for every ChangeData in one event, so when several rows
		// change at once the same handler runs once per changed row.
		for (ChangeData changeData : e.getChangeSet()) {
			int rowIndex = changeData.getRowIndex();
			int currentRowIndex = model.getEntryCurrentRowIndex("entryentity1");
			// Header fields report a negative row index and skip this; for an entry field the grid
			// selection moves to the changed row when it is not already the current one.
			if (rowIndex >= 0 && currentRowIndex != rowIndex) {
				EntryGrid grid = this.getControl("entryentity1");
				grid.selectRows(rowIndex, true);
			}
			switch (name) {
			case "partyb":
				doSupplierChange(model);
				break;
			case "handlor":
				doHandlorChange(model);
				break;
			case "invaliddate":
			case "effectdate":
				// 日期先后校验
				doDateChange(model, e, name);
				break;
			case "material": // 分录变更
				// 物料变化
				doMaterialChange(model, rowIndex);
				break;
			case "materialname": // 分录变更
				// 校验产品名称相同的录入
				doCheckMaterialChange(model, rowIndex);
				break;
			case "taxrateid": // 分录变更
				// 税率变化
				doTaxrateidChange(model, rowIndex);
				break;
			case "qty": // 分录变更
				// 数量变化
				doQtyChange(model, rowIndex, "entryentity1");
				break;
			case "taxprice": // 含税单价变化
				doTaxpriceChange(model, "entryentity1", rowIndex, e);
				break;
			case "discounttype": // 折扣方式变化
			case "dctrate": // 单位折扣(率)变化
				doDctrateChange(model, "entryentity1", rowIndex, e, name);
				break;
			case "purmode":
				doPurmodeChange(model);
				break;
			case "exratetable": // 汇率表变化
			case "curr":
				doCurrChange(model);
				break;
			default:
				break;
			}
		}
		// Runs after every property change, including names the switch ignores, and evicts the
		// cached types of four protocol entities.
		saveAndRemoveCache(); // 清缓存
	}

	/**
	 * 币种改变，带出汇率选择的控制
	 * 
	 * @param model
	 */
	private void doCurrChange(IDataModel model) {
		// Three outcomes: with no base currency the user is told to maintain it (only if an org is
		// set) and exchrate is left as it was; with curr equal to the base currency exchrate is
		// locked; otherwise, or when curr is empty, the rate table decides.
		if (null != model.getValue("curr")) {
			DynamicObject curr = (DynamicObject) model.getValue("curr");
			if (null == model.getValue("loccurr")) {
				if (null != model.getValue("org")) {
					DynamicObject org = (DynamicObject) model.getValue("org");
					String msg = ResManager.loadKDString("{0}未维护本位币，请前往【核算组织本位币设置】维护。",
							"PmmProtocolEdit_6", "scm-pmm-formplugin", org.getString("name"));
					this.getView().showErrorNotification(msg);
				}
			} else {// 本位币存在
				DynamicObject loccurr = (DynamicObject) model.getValue("loccurr");
				// Compared by id, so two loaded copies of the same currency record count as equal.
				if (curr.getLong("id") == loccurr.getLong("id")) {
					// 币种是本位币时
					this.getView().setEnable(Boolean.FALSE, "exchrate"); // 禁用汇率
				} else {
					// 依赖汇率表
					doExrateTable();
				}
			}
		} else {
			// 依赖汇率表
			doExrateTable();
		}
	}

	/**
	 * 根据汇率表判断汇率，是否可编辑
	 */
	private void doExrateTable() {
		// With no rate table, or with one that does not forbid edits, exchrate stays editable.
		Object exratetable = this.getModel().getValue("exratetable"); // 汇率表
		if (null != exratetable) {
			DynamicObject exratetableDyn = (DynamicObject) exratetable;
			if (exratetableDyn.getBoolean("forbidmodifyrate")) {
				// 禁止修改汇率，禁止编辑汇率
				this.getView().setEnable(Boolean.FALSE, "exchrate");
			} else {
				this.getView().setEnable(Boolean.TRUE, "exchrate");
			}
		} else {
			this.getView().setEnable(Boolean.TRUE, "exchrate");
		}
	}

	/**
	 * 清缓存
	 */
	private void saveAndRemoveCache() {
		// 清缓存
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("ent_protocolentry_bd").getDynamicObjectType());
		// A new DynamicObject is built only to obtain each entity's type for removeCache; nothing
		// is written to the database here.
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("ent_priceprotocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocol_bd").getDynamicObjectType());
		BusinessDataServiceHelper
				.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_protocolentry_bd").getDynamicObjectType());

	}

	/**
	 * Uniqueness applies only to free-text rows, meaning rows without a material; a row that has a
	 * material returns at once.
	 */
	private void doCheckMaterialChange(IDataModel model, int rowIndex) {
		// 存在物料时，不触发检测
		if (null != model.getValue("material", rowIndex)) {
			return;
		}
		Object materialName = model.getValue("materialname", rowIndex);
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity1");
		IFormView view = this.getView();
		for (DynamicObject row : entrys) {
			String srcMaterialName = row.getString("materialname");
			// rowIndex is 0-based and seq is 1-based, so rowIndex + 1 != seq leaves out the edited
			// row itself. For example, editing index 2 (seq 3) with the same name as seq 1 reports
			// row 1 and clears the name; a null name never matches.
			if (null != materialName && null == row.getDynamicObject("material") && materialName.equals(srcMaterialName)
					&& (rowIndex + 1) != row.getInt("seq")) {
				String msg = ResManager.loadKDString("在第{0}行存在相同的产品名称", "PmmProtocolEdit_1",
						"scm-pmm-formplugin", row.getInt("seq"));
				view.showErrorNotification(msg);
				model.setValue("materialname", null);
				break;
			}
		}
	}

	/**
	 * purmode "1" turns isgoodvisible on and any other value turns it off; a null purmode leaves
	 * the flag untouched.
	 */
	private void doPurmodeChange(IDataModel model) {
		if ((null != model.getValue("purmode"))) {
			Object purmode = model.getValue("purmode");
			if ("1".equals(purmode)) {
				// 可转授权
				model.setValue("isgoodvisible", Boolean.TRUE);
			} else {
				// 不可转授权
				model.setValue("isgoodvisible", Boolean.FALSE);
			}
		}
	}

	/**
	 * After a copy operation the dates and every source link are cleared, so the copy starts
	 * without a validity range or origin.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String operate = ((AbstractOperate) e.getSource()).getOperateKey();
		if ("copy".equals(operate)) {
			// 清空日期
			clearData();
		}
	}

	/**
	 * Overlap check for save and submit: it collects the page's materials, loads the supplier's
	 * other live protocols, and delegates to the transferable or the non-transferable check,
	 * either of which may cancel the operation.
	 */
	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		// 提交和保存时，查询是否基于同组织在其他交叉
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			IDataModel model = this.getModel();
			// Without supplier, both dates and purmode the check cannot be framed, so the
			// operation goes ahead unchecked; an empty material entry does the same below.
			if (null == model.getValue("partyb") || null == model.getValue("effectdate")
					|| null == model.getValue("invaliddate") || null == model.getValue("purmode")) {
				return;
			}
			DynamicObject partyb = (DynamicObject) model.getValue("partyb");
			Long partbId = partyb.getLong("id");
			String purmode = (String) model.getValue("purmode");
			// 页面信息
			DynamicObject dataEntity = model.getDataEntity(true);
			DynamicObjectCollection materialEntry = dataEntity.getDynamicObjectCollection("entryentity1");
			if (materialEntry.size() == 0) {
				return;
			}
			// Keyed by material id, so a material on several rows appears once; rows without a
			// material do not take part in the overlap check.
			Map<Long, DynamicObject> materialMap = new HashMap<>(1024);
			// 获取当前页面的物料id集
			for (DynamicObject row : materialEntry) {
				if (null != row.getDynamicObject("material")) {
					Long materialId = row.getDynamicObject("material").getLong("id");
					materialMap.put(materialId, row.getDynamicObject("material"));
				}
			}
			//////// 获取和当前组有关的合同 //////////////////
			// 获取同供应商协议信息,
			Map<String, Object> orgMap = new HashMap<>(1024);
			// 可转授权协议
			Set<String> orgAllProtocol = new HashSet<>(1024);
			// 不可转授权的组织变量
			Map<String, Object> billno_allContainOrgMap = new HashMap<>(1024);
			Map<String, List<Long>> billno_materialsMap = new HashMap<>(1024);
			// 获取与之相关的协议
			this.getLinkProtocolDate(orgMap, orgAllProtocol, billno_allContainOrgMap, billno_materialsMap, partbId);
			// "1" is the transferable mode, which ignores organizations; any other value compares
			// only protocols that cover the same org.
			if ("1".equals(purmode)) {// 可转授权
				checkAllOrgProtocol(orgMap, orgAllProtocol, billno_materialsMap, materialMap, e);
			} else {// 不可转授权
				checkPartOrgProtocol(orgMap, billno_materialsMap, materialMap, billno_allContainOrgMap, e);
			}
		}
	}

	/**
	 * For every org row of "entryentity", each other protocol of the supplier is tested in turn:
	 * its org set, then date overlap, then shared materials. The first hit shows a message, and
	 * the operation is cancelled after the loops end.
	 */
	private void checkPartOrgProtocol(Map<String, Object> orgMap, Map<String, List<Long>> billno_materialsMap,
			Map<Long, DynamicObject> materialMap, Map<String, Object> billno_allContainOrgMap,
			BeforeDoOperationEventArgs e) {
		// 获取组织
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCOl = dynamicObject.getDynamicObjectCollection("entryentity");
		// 日期
		Date effectdate = dynamicObject.getDate("effectdate");
		Date invaliddate = dynamicObject.getDate("invaliddate");
		String billno = dynamicObject.getString("billno");
		String partyb = dynamicObject.getDynamicObject("partyb").getString("id");
		// orgMap is keyed by the supplier id as a string, which matches the "partyb.id" string
		// stored by getLinkProtocolDate.
		Map<String, List<Date>> protocolMap = (Map<String, List<Date>>) orgMap.get(partyb);
		boolean isNotified = false;
		// With no org rows the loop body never runs, so a protocol without organizations is not
		// cancelled here.
		for (DynamicObject row : entryCOl) {
			// No live protocols for this supplier means there is nothing to compare against on any
			// row.
			if (null == protocolMap || 0 >= protocolMap.size()) {
				continue;
			}
			for (Map.Entry<String, List<Date>> map : protocolMap.entrySet()) {
				String protocolNum = map.getKey();
				if (protocolNum.equals(billno)) {
					continue;
				}
				// 不可转授权的组织的集合
				Set<Long> orgIds = (Set<Long>) billno_allContainOrgMap.get(protocolNum);
				// A row without an org can conflict with nothing and is skipped.
				if (row.getDynamicObject("orgname") == null) {
					continue;
				}
				Long orgId = row.getDynamicObject("orgname").getLong("id");
				// orgIds is null for transferable protocols, which have no org set, so those are
				// compared against every org row; a non-transferable protocol is compared only
				// when its orgs include this row's org.
				if (null != orgIds && !orgIds.contains(orgId)) {// 当前协议不含该组织
					continue;
				}
				// 日期
				List<Date> dates = map.getValue();
				// 校验时间
				if (effectdate == null || ((null != dates.get(1) && effectdate.after(dates.get(1)))
						|| null != invaliddate && invaliddate.before(dates.get(0)))) {
					// dates holds [effectdate, invaliddate] of the other protocol. It is skipped
					// when this protocol starts after the other ends, or ends before the other
					// starts; an empty end on the other side counts as open-ended, and an empty
					// own start skips every protocol.
					continue;
				}
				// 通过面板上的物料与其他协议的物料比较
				List<Long> tarMaterials = billno_materialsMap.get(protocolNum);
				// 重复的物料,仅有效期内
				Set<Long> sharedMaterialIdSet = getSharedMaterialIdSet(materialMap.keySet(), tarMaterials);
				// A protocol with no material list makes getSharedMaterialIdSet return every page
				// material, so any page with materials conflicts with it.
				if (materialMap.size() > 0 && sharedMaterialIdSet.size() > 0) {
					String msg = "";
					// The wording names organization isolation only when the other protocol has an
					// org set.
					if (null != orgIds && orgIds.size() > 0) {

						msg = ResManager.loadKDString("协议有效期内存在按组织隔离及物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolEdit_8",
								"scm-pmm-formplugin", protocolNum);
					} else {
						msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolEdit_7",
								"scm-pmm-formplugin", protocolNum);
					}
					String content = getMaterialNumber(sharedMaterialIdSet, materialMap);
					this.getView().showMessage(msg, content, MessageTypes.Default);
					// Only the first conflict is reported; the flag breaks the outer row loop as
					// well.
					isNotified = true;
					break;
				}
			}
			if (isNotified) {
				break;
			}
		}
		// Cancelling the event stops the save or submit from going through.
		if (isNotified) {
			e.setCancel(true);
		}
	}

	/**
	 * Transferable mode: every other live protocol of the supplier that overlaps in dates and
	 * shares a material cancels the operation, whatever organizations either side covers.
	 */
	private void checkAllOrgProtocol(Map<String, Object> orgMap, Set<String> orgAllProtocol,
			Map<String, List<Long>> billno_materialsMap, Map<Long, DynamicObject> materialMap,
			BeforeDoOperationEventArgs e) {

		// 可转授权合同

		// 单据编号
		String orgBillno = "";
		// 本身的信息
		String billno = (String) getModel().getValue("billno");
		// Callers have already checked partyb, both dates and purmode for null, so the values read
		// here are set.
		DynamicObject partyb = (DynamicObject) getModel().getValue("partyb");
		String partbId = partyb.getString("id");
		// 日期
		Date effectdate = (Date) getModel().getValue("effectdate");
		Date invaliddate = (Date) getModel().getValue("invaliddate");
		// Same supplier-id string key as in getLinkProtocolDate.
		Map<String, List<Date>> protocolMap = (Map<String, List<Date>>) orgMap.get(partbId);
		if (null != protocolMap && protocolMap.size() > 0) {
			for (Map.Entry<String, List<Date>> map : protocolMap.entrySet()) {
				String protocolNum = map.getKey();
				// The protocol being edited is found by its own billno and is not compared with
				// itself.
				if (protocolNum.equals(billno)) {
					continue;
				}
				// 日期
				List<Date> dates = map.getValue();
				// 校验时间
				if (effectdate == null || ((null != dates.get(1) && effectdate.after(dates.get(1)))
						|| null != invaliddate && invaliddate.before(dates.get(0)))) {
					// Same overlap rule as in checkPartOrgProtocol: a protocol is skipped when its
					// range ends before this one starts, or starts after this one ends.
					continue;
				}
				// Whether or not the billno is in orgAllProtocol, orgBillno is protocolNum after
				// these lines, so both the lookup and the message name the protocol that overlaps.
				orgBillno = protocolNum;
				if (orgAllProtocol.contains(protocolNum)) {
					orgBillno = protocolNum;
				}
				// 通过面板上的物料与其他可转授权and不可转授权协议的物料比较
				List<Long> tarmaterials = billno_materialsMap.get(orgBillno);
				// 重复的物料,仅有效期内
				Set<Long> sharedMaterialIdSet = getSharedMaterialIdSet(materialMap.keySet(), tarmaterials);
				// Protocols of both modes are compared here, since billno_materialsMap holds every
				// live protocol.
				if (materialMap.size() > 0 && sharedMaterialIdSet.size() > 0) {
					String msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolEdit_7",
							"scm-pmm-formplugin", orgBillno);
					String content = getMaterialNumber(sharedMaterialIdSet, materialMap);
					this.getView().showMessage(msg, content, MessageTypes.Default);
					// Returns at the first conflict, so only one protocol number reaches the
					// message.
					e.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * 拼接材料编号
	 * 
	 * @param sharedMaterialIdSet
	 * @param materialMap
	 * @return
	 */
	private String getMaterialNumber(Set<Long> sharedMaterialIdSet, Map<Long, DynamicObject> materialMap) {
		// Builds one line per shared id, as the label followed by the material number and a
		// newline; ids missing from materialMap are skipped, and the line order follows HashSet
		// iteration.
		StringBuilder stringBuilder = new StringBuilder();
		String msg = ResManager.loadKDString("物料编码：", "PmmProtocolEdit_9", "scm-pmm-formplugin");
		for (Long id : sharedMaterialIdSet) {
			if (null != materialMap.get(id)) {
				DynamicObject material = materialMap.get(id);
				stringBuilder.append(msg).append(material.getString("number")).append('\n');
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * 获取与目标物料重复的物料，目标物料为空时返回全部源物料
	 * 
	 * @param srcMaterialIdSet
	 * @param tarMaterials
	 * @return
	 */
	private Set<Long> getSharedMaterialIdSet(Set<Long> srcMaterialIdSet, List<Long> tarMaterials) {
		Set<Long> sharedMaterialIds = new HashSet<>(1024);
		// Returns the caller's own set, here the keySet of materialMap, not a copy; the callers
		// only read it.
		if (null == tarMaterials || tarMaterials.size() == 0) {
			return srcMaterialIdSet;
		}
		for (Long id : srcMaterialIdSet) {
			// List.contains scans the list, so the work grows with page materials times the other
			// protocol's materials.
			if (tarMaterials.contains(id)) {
				sharedMaterialIds.add(id);
			}
		}
		return sharedMaterialIds;
	}

	/**
	 * Fills four maps for every protocol of supplier partbId that is not voided or terminated.
	 * orgMap maps supplier id (as a string) to billno, then to [effectdate, invaliddate].
	 * orgAllProtocol holds billnos with purmode "1". billno_allContainOrgMap maps each other
	 * billno to its set of entry org ids. billno_materialsMap maps billno to its material ids.
	 */
	private void getLinkProtocolDate(Map<String, Object> orgMap, Set<String> orgAllProtocol,
			Map<String, Object> billno_allContainOrgMap, Map<String, List<Long>> billno_materialsMap, Long partbId) {
		// 获取有效协议集
		QFilter qFilter = new QFilter("partyb", "in", partbId);
		// 非已作废，非已终止
		QFilter protocolQFilter = new QFilter("protocolstatus", "=", "A");
		// Status A, B or a single space are or-ed together into one group, and that group is then
		// and-ed with the supplier filter.
		protocolQFilter.or(new QFilter("protocolstatus", "=", "B"));
		// 包含协议状态为空的协议
		protocolQFilter.or(new QFilter("protocolstatus", "=", " "));
		qFilter.and(protocolQFilter);
		// Confirm status D is excluded as well, on top of the status group.
		qFilter.and(new QFilter("confirmstatus", "!=", "D"));
		// 单据的相关信息集合
		String selector = "effectdate,billno,invaliddate,entryentity.orgname,entryentity.orgname.name,partyb.id,purmode";
		// Selecting entry fields makes the query return one row per org entry row, so the same
		// billno repeats once per organization.
		DynamicObjectCollection entryCol = QueryServiceHelper.query("pmm_protocol", selector, qFilter.toArray());
		// 获取物料的相关信息
		selector = "billno,entryentity1.material,entryentity1.materialname";
		// Second query over the same filter, giving one row per material entry row.
		DynamicObjectCollection entryMaterialCol = QueryServiceHelper.query("pmm_protocol", selector, qFilter.toArray());
		// 物料编码id集合
		for (DynamicObject row : entryMaterialCol) {
			// 单据编号
			String billno = row.getString("billno");
			// A row without a material reads as 0 and is left out of the list below.
			long materialId = row.getLong("entryentity1.material");
			List<Long> materials = new ArrayList<>(1024);
			if (null != billno_materialsMap.get(billno)) {
				materials = billno_materialsMap.get(billno);
			}
			// 剔除掉物料为空的行
			if (0 != materialId) {
				// Repeated rows of one billno append to the list already stored, so the list
				// collects all of that protocol's materials.
				materials.add(materialId);
			}
			// Every billno gets a key even when its list stays empty. getSharedMaterialIdSet then
			// treats that protocol as matching all materials.
			billno_materialsMap.put(billno, materials);
		}
		// Reassigned on every loop pass; it only carries the set of the current billno.
		Set<Long> noContainOrgIDSet = null;
		for (DynamicObject row : entryCol) {
			// 单据编号
			String billno = row.getString("billno");
			Date effectdate = row.getDate("effectdate");
			Date invaliddate = row.getDate("invaliddate");
			// One org id per entry row; repeated billno rows add their orgs to the same set below.
			Long orgID = row.getLong("entryentity.orgname");
			String partyb = row.getString("partyb.id");
			String purmode = row.getString("purmode");
			Map<String, List<Date>> protocolMap = new HashMap<>(1024);
			Object protocolMapObj = orgMap.get(partyb);
			if (null != protocolMapObj) {
				protocolMap = (Map<String, List<Date>>) protocolMapObj;
			}
			List<Date> dateList = new ArrayList<>(1024);
			dateList.add(effectdate);
			dateList.add(invaliddate);
			// Repeat rows of one billno put the same date pair again, so the last write stands.
			protocolMap.put(billno, dateList);
			orgMap.put(partyb, protocolMap);

			// Only non-transferable protocols get an org set; transferable billnos are kept in
			// orgAllProtocol and are missing from billno_allContainOrgMap, which the checks read
			// as "any org".
			if ("1".equals(purmode)) {// 可转授权
				orgAllProtocol.add(billno);
			} else {// 不可转授权
				if (null != billno_allContainOrgMap.get(billno)) {
					noContainOrgIDSet = (Set<Long>) billno_allContainOrgMap.get(billno);
				} else {
					noContainOrgIDSet = new HashSet<>(1024);
				}
				noContainOrgIDSet.add(orgID);
				billno_allContainOrgMap.put(billno, noContainOrgIDSet);
			}
		}
	}

	/**
	 * 清空数据
	 */
	private void clearData() {
		// Used after a copy operation and for the copy option passed from a parent page.
		IDataModel model = this.getModel();
		// 清空日期
		model.setValue("effectdate", null);
		model.setValue("invaliddate", null);

		// 清空来源信息
		clearSrcData(model);

	}

	/**
	 * 清空来源信息
	 * 
	 * @param model
	 */
	private void clearSrcData(IDataModel model) {
		// 清空来源信息
		model.setValue("srcbilltype", null);
		// Header source fields and the renewal billno are reset first, then every row of
		// "entryentity".
		model.setValue("srcbillbillno", null);
		model.setValue("srcid", null);
		// 清空续签协议编号
		model.setValue("continueprobillno", null);

		// 清空明细的来源信息
		DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (int i = 0; i < entry.size(); i++) {
			// Only fields holding a value are set to null, so empty fields get no setValue call
			// and fire no change event.
			if (null != model.getValue("srcbillentity", i)) {
				model.setValue("srcbillentity", null, i);
			}
			if (null != model.getValue("srcbillid", i)) {
				model.setValue("srcbillid", null, i);
			}
			if (null != model.getValue("srcbillentryid", i)) {
				model.setValue("srcbillentryid", null, i);
			}
			if (null != model.getValue("srcbillentryseq", i)) {
				model.setValue("srcbillentryseq", null, i);
			}
		}

	}

	/**
	 * Stops two org rows from overlapping once subordinates are counted. Each other row's expanded
	 * org list is checked for this row's org, and this row's expanded list for that row's org. For
	 * example, row 0 with X and subordinates included, and row 1 with Y below X, gives an error
	 * and restores the changed value.
	 */
	private void doIscontainorgChange(IDataModel model, int rowIndex, PropertyChangedArgs e, String name) {
		Object iscontainorg = model.getValue("iscontainorg", rowIndex);
		DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
		// 若被选择，则不允许选择已选的组织以及其下级组织
		Object orgname = model.getValue("orgname", rowIndex);
		// Runs only when subordinates are included on the edited row and an org is chosen.
		if (Boolean.parseBoolean(String.valueOf(iscontainorg)) && null != orgname && entry.size() > 0) {
			DynamicObject org = (DynamicObject) orgname;
			String orgDynname = org.getString("name");
			// 获取被勾选的组织及下级组织
			List<Long> allOrgIDsBySelectRowIndex = getAllOrgIDsByRowIndex(rowIndex);
			// Each other row is checked, so every overlap found is reported and the value is
			// restored each time.
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject orgRow = entry.get(i).getDynamicObject("orgname");
				// 是否通过校验
				boolean isSuccess = true;
				if (i != rowIndex) {
					List<Long> allOrgIDsByRowIndex = getAllOrgIDsByRowIndex(i);
					if (allOrgIDsByRowIndex.contains(org.getLong("id"))
							|| allOrgIDsBySelectRowIndex.contains(orgRow.getLong("id"))) {
						isSuccess = false;
					}
					if (!isSuccess) {
						// 提示
						this.getView().showErrorNotification(ResManager.loadKDString("{0}已存在第{1}行中，不支持重复设置。",
								"PmmProtocolEdit_0", "scm-pmm-formplugin", orgDynname, i));
						// The first ChangeData holds the value from before this edit.
						Object oldValue = e.getChangeSet()[0].getOldValue();
						model.setValue(name, oldValue, rowIndex);
					}
				}
			}
		}
	}

	/**
	 * 折扣方式变化，校验
	 * 
	 * @param model
	 * @param rowIndex
	 * @param e
	 * @param name
	 */
	private void doDctrateChange(IDataModel model, String entryKey, int rowIndex, PropertyChangedArgs e, String name) {
		// 为空或者为否时，折扣清空
		if ("NULL".equals(model.getValue("discounttype", rowIndex))
				|| "".equals(model.getValue("discounttype", rowIndex))) {
			// 清空单位折扣（率）
			model.setValue("dctrate", null, rowIndex);
			model.setValue("dctamount", null, rowIndex);
		}
		// 单位折扣(率):校验折扣率
		if ("A".equals(model.getValue("discounttype", rowIndex))) {
			// Type A is a percentage, so values above 100 are rejected and the edited field, rate
			// or discount type, is restored.
			BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate", rowIndex)));
			// For example, a rate of 120 under type A is rejected and the changed field gets its
			// old value back.
			if (dctrate.compareTo(new BigDecimal("100")) > 0) {
				String msg = ResManager.loadKDString("折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。", "PmmProtocolEdit_3",
						"scm-pmm-formplugin");
				this.getView().showErrorNotification(msg);
				model.setValue(name, e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		// 单位折扣额:校验折扣额
		if ("B".equals(model.getValue("discounttype", rowIndex))) {
			// Type B is an amount per unit, so it cannot exceed the tax price: taxprice 50 with
			// discount 60 is rejected and the changed field is restored.
			BigDecimal taxprice = new BigDecimal(String.valueOf(model.getValue("taxprice", rowIndex)));
			BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate", rowIndex)));
			if (dctrate.compareTo(taxprice) > 0) {
				String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PmmProtocolEdit_4",
						"scm-pmm-formplugin");
				this.getView().showErrorNotification(msg);
				model.setValue(name, e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		// The calculations run even after a restore, starting from the discount amount, then tax
		// amount, tax and amount.
		cal.calEntryDiscountAmount(model, entryKey);
		cal.calEntryTaxAmount(model, entryKey);
		cal.calEntryTax(model, entryKey);
		cal.calEntryAmount(model, entryKey);

	}

	/**
	 * Falls back to 6 decimals when no currency is set; otherwise the currency's amtprecision is
	 * used.
	 */
	protected int getAmtPrecision(IDataModel datamodel, String entryKey) {
		int amtPrecision = 6;// 金额精度
		Object currency = datamodel.getValue("curr");
		if (null != currency && currency instanceof DynamicObject) {
			DynamicObject curr = (DynamicObject) currency;
			amtPrecision = curr.getInt("amtprecision");
		}
		return amtPrecision;
	}

	/**
	 * A null field name or an empty value both give zero; any other value is cast straight to
	 * BigDecimal.
	 */
	protected BigDecimal getEntryBigDecimalValue(IDataModel datamodel, int index, String fieldName) {
		if (StringUtils.equals(null, fieldName)) {
			return BigDecimal.ZERO;
		}
		Object obj = datamodel.getValue(fieldName, index);
		return null == obj ? BigDecimal.ZERO : (BigDecimal) obj;
	}

	/**
	 * 含税单价变化
	 * 
	 * @param model
	 * @param rowIndex
	 * @param e
	 */
	private void doTaxpriceChange(IDataModel model, String entryKey, int rowIndex, PropertyChangedArgs e) {
		// 单位折扣额:校验折扣额,折扣额值有变化时，再提示
		if ("B".equals(model.getValue("discounttype", rowIndex))) {
			// Only type B ties the discount to the price; with taxprice changed to 20 and discount
			// 30, the old price is restored.
			BigDecimal taxprice = new BigDecimal(String.valueOf(model.getValue("taxprice", rowIndex)));
			BigDecimal dctrate = new BigDecimal(String.valueOf(model.getValue("dctrate", rowIndex)));
			if (dctrate.compareTo(taxprice) > 0) {
				String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", "PmmProtocolEdit_4",
						"scm-pmm-formplugin");
				this.getView().showErrorNotification(msg);
				model.setValue("taxprice", e.getChangeSet()[0].getOldValue(), rowIndex);
			}
		}
		// Totals are recalculated whether or not the price was restored.
		doTaxpriceCal(model, entryKey);
	}

	/**
	 * 含税单价变化，触发计算
	 * 
	 * @param model
	 */
	private void doTaxpriceCal(IDataModel model, String entryKey) {
		// The price without tax comes first from the tax price, then tax amount, tax and amount;
		// the discount amount comes last, unlike the quantity and discount paths.
		cal.calEntryPriceByTaxPrice(model, entryKey);
		cal.calEntryTaxAmount(model, entryKey);
		cal.calEntryTax(model, entryKey);
		cal.calEntryAmount(model, entryKey);
		cal.calEntryDiscountAmount(model, entryKey);
	}

	/**
	 * 数量变化：计算金额--税额--不含 税价-税率
	 * 
	 * @param model
	 * @param rowIndex
	 */
	private void doQtyChange(IDataModel model, int rowIndex, String entryKey) {
		// An empty quantity leaves baseqty and all totals as they were.
		if (null != model.getValue("qty", rowIndex)) {
			// 数量
			BigDecimal qty = new BigDecimal(String.valueOf(model.getValue("qty", rowIndex)));
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
			DynamicObject basicunit = (DynamicObject) model.getValue("baseunit", rowIndex);
			// 目标单位数量
			BigDecimal baseQty = BigDecimal.ZERO;
			// Without material, unit and base unit, baseqty is written as zero rather than left as
			// it was.
			if (null != material && null != unit && null != basicunit) {
				baseQty = CommonUtil.getDesQtyConv(material, unit, qty, basicunit);
			}
			// 设置基本单位数量
			model.setValue("baseqty", baseQty, rowIndex);
			// 折扣金额
			cal.calEntryDiscountAmount(model, entryKey);// 折扣
			// The discount amount is computed before the tax amount here, the same order as in
			// doDctrateChange.
			cal.calEntryTaxAmount(model, entryKey);
			cal.calEntryTax(model, entryKey);
			cal.calEntryAmount(model, entryKey);// 合同价税合计
		}
	}

	/**
	 * 税率变化，触发需要的计算
	 * 
	 * @param model
	 */
	private void doTaxrateidChange(IDataModel model, int rowIndex) {
		// The row index decides between set and clear, but the rate record itself is read from the
		// entry's current row.
		if (null != model.getValue("taxrateid", rowIndex)) {
			// 税率id
			DynamicObject taxrateid = (DynamicObject) model.getValue("taxrateid");
			BigDecimal taxrate = taxrateid.getBigDecimal("taxrate");
			model.setValue("taxrate", taxrate, rowIndex);
		} else {
			model.setValue("taxrate", null, rowIndex);
		}
		// No discount step follows a tax rate change; only the price without tax, tax and amount
		// are recalculated.
		String entryKey = "entryentity1";
		// 含税 单价等价计算
		cal.calEntryPriceByTaxPrice(model, entryKey);// 税价-不含税价;
		cal.calEntryTax(model, entryKey);
		cal.calEntryAmount(model, entryKey);// 合同价税合计
	}

	/**
	 * 物料表详情
	 * 
	 * @param model
	 * @param rowIndex
	 */
	private void doMaterialChange(IDataModel model, int rowIndex) {
		// A chosen material fills name, group and base unit, and sets unit to the base unit.
		// Setting materialname fires propertyChanged again, and doCheckMaterialChange returns at
		// once because the row now has a material.
		if (null != model.getValue("material", rowIndex)) {
			DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
			DynamicObject group = material.getDynamicObject("group");
			DynamicObject baseunit = material.getDynamicObject("baseunit");
			String name = material.getString("name");
			// 设置名称
			model.setValue("materialname", name, rowIndex);
			// Name and group are locked below because they come from the material.
			model.setValue("materialgroup", group, rowIndex);
			model.setValue("baseunit", baseunit, rowIndex);
			model.setValue("unit", baseunit, rowIndex);
			// 禁止编辑
			this.getView().setEnable(Boolean.FALSE, rowIndex, "materialname", "materialgroup");
		} else {
			// 允许编辑
			this.getView().setEnable(Boolean.TRUE, rowIndex, "materialname", "materialgroup");
			// 清空数据
			model.setValue("materialname", null, rowIndex);
			// Clearing the material unlocks name and group and empties the fields the material had
			// filled, auxpty included.
			model.setValue("materialgroup", null, rowIndex);
			model.setValue("baseunit", null, rowIndex);
			model.setValue("unit", null, rowIndex);
			// 辅助属性
			model.setValue("auxpty", null, rowIndex);
		}
	}

	/**
	 * Caps the effectdate picker at the chosen invalid date, so a later start cannot be picked.
	 */
	private void doInvaliddateChange(IDataModel model) {
		if (null != model.getValue("invaliddate")) {
			Date date = (Date) this.getModel().getValue("invaliddate");
			// 最大日期
			DateTimeEdit effectdate = this.getControl("effectdate");
			// The cap is set only when the control exists on the form.
			if (effectdate != null) {
				effectdate.setMaxDate(date);
			}
		}
	}

	private void doDateChange(IDataModel model, PropertyChangedArgs e, String name) {
		// Nothing is checked until both dates are set.
		if (null != model.getValue("effectdate") && null != model.getValue("invaliddate")) {
			Date effectdate = (Date) this.getModel().getValue("effectdate");
			Date invaliddate = (Date) this.getModel().getValue("invaliddate");
			// invaliddate is turned into a string by DateUtil.getFormatEndDate and parsed back
			// with a seconds pattern before the comparison.
			invaliddate = DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate), "yyyy-MM-dd HH:mm:ss");
			if (effectdate.after(invaliddate)) {
				// Whichever date was just edited gets its old value back, so the other date keeps
				// its value.
				model.setValue(name, e.getChangeSet()[0].getOldValue());
				String msg = ResManager.loadKDString("生效日期不能晚于失效日期", "PmmProtocolEdit_5", "scm-pmm-formplugin");
				this.getView().showErrorNotification(msg);
			}
		}
	}

	/**
	 * 经办人变更时，触发部门的变更
	 * 
	 * @param model
	 */
	private void doHandlorChange(IDataModel model) {
		// The handling department follows the handler: the first non-part-time job with a
		// department is used; with none found, handledept keeps its value.
		Object value = model.getValue("handlor");
		if (null != value) {
			DynamicObject user = (DynamicObject) value;
			DynamicObjectCollection entrys = user.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				// Part-time jobs are passed over when filling handledept, though the department
				// lookup still offers them.
				if (!entry.getBoolean("ispartjob") && null != entry.getDynamicObject("dpt")) {
					model.setValue("handledept", entry.getDynamicObject("dpt"));
					break;
				}
			}
			this.getView().setEnable(Boolean.TRUE, "handledept");
		} else {
			// No handler means no department: the field is cleared and locked.
			this.getView().setEnable(Boolean.FALSE, "handledept");
			model.setValue("handledept", null);
		}
	}

	/**
	 * 供应商改变时，带出供应商协同标识及商务伙伴
	 * 
	 * @param model
	 */
	private void doSupplierChange(IDataModel model) {
		// An empty supplier changes nothing; the previous issrm, partner and issupgood values
		// stay.
		if (null != model.getValue("partyb")) {
			DynamicObject partyb = (DynamicObject) model.getValue("partyb");
			// 是否为供应商协同
			boolean issuppcolla = partyb.getBoolean("issuppcolla");
			// issrm stores the supplier's collaboration flag, which afterBindData later reads to
			// show or hide issupgood.
			model.setValue("issrm", issuppcolla);
			// The business partner is looked up from the supplier's primary key.
			model.setValue("bizpartner_id", BizPartnerUtil.getBizPartnerBySupplier(partyb.getPkValue()));
			IFormView view = this.getView();
			// For collaborating suppliers issupgood is shown and switched on; otherwise it is
			// hidden and switched off.
			if (issuppcolla) {// 是供应商协同
				view.setVisible(Boolean.TRUE, "issupgood");
				model.setValue("issupgood", Boolean.TRUE);
			} else {
				view.setVisible(Boolean.FALSE, "issupgood");
				model.setValue("issupgood", Boolean.FALSE);
			}
		}
	}

	/**
	 * Every F7 control routes to beforeF7Select, which dispatches on the property name.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each control is fetched and given this plugin as listener; getControl is called for each
		// one by key.
		BasedataEdit handlor = this.getView().getControl("handlor");
		handlor.addBeforeF7SelectListener(this);
		BasedataEdit partyb = this.getView().getControl("partyb");
		partyb.addBeforeF7SelectListener(this);
		BasedataEdit orgname = this.getView().getControl("orgname");
		orgname.addBeforeF7SelectListener(this);
		BasedataEdit handledept = this.getView().getControl("handledept");
		handledept.addBeforeF7SelectListener(this);
		BasedataEdit material = this.getView().getControl("material");
		material.addBeforeF7SelectListener(this);
		// 为tabmain控件添加页签切换事件
		this.addTabSelectListener(this, "tabmain");

	}

	/**
	 * Takes any number of tab keys and skips keys that have no Tab control on the form.
	 */
	protected void addTabSelectListener(TabSelectListener form, String... tabName) {

		Tab tab = null;
		int len = tabName.length;
		for (int i = 0; i < len; i++) {
			tab = this.getControl(tabName[i]);
			// Tab lookups that return null are passed over without error.
			if (tab != null) {
				tab.addTabSelectListener(form);
			}
		}
	}

	/**
	 * Each case adds a filter to the F7 list before it opens; "partyb" goes to a method with no
	 * body, so its list is not narrowed.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		switch (name) {
		case "handlor": // 经办人，经办部门筛选
			doHandlorBeforeF7Select(e, model);
			break;
		case "partyb": // 供应商
			doPartybBeforeF7Select(e, model);
			break;
		case "orgname":// 组织
			doOrgnameBeforeF7Select(e, model);
			break;
		case "handledept":// 经办部门
			doHandledeptBeforeF7Select(e, model);
			break;
		case "material":
			doMaterialBeforeF7Select(e, model);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the set of materials already on the entry, so each material can be picked once.
	 */
	private void doMaterialBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity1");
		Set<Long> idSet = new HashSet<>(1024);
		for (DynamicObject row : entrys) {
			DynamicObject srcMaterial = row.getDynamicObject("material");
			if (null != srcMaterial) {
				idSet.add(srcMaterial.getLong("id"));
			}
		}
		// The current row's own material is in the set too, so re-picking it is not offered.
		if (idSet.size() > 0) {
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			// Filters are added to the list parameter, which narrows the list the F7 dialog shows.
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", idSet));
		}
	}

	/**
	 * With a handler set, the department list is narrowed to that user's departments, part-time
	 * ones included; with no handler the list is left open.
	 */
	private void doHandledeptBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
		Object value = model.getValue("handlor");
		if (null != value) {
			DynamicObject user = (DynamicObject) value;
			DynamicObjectCollection entrys = user.getDynamicObjectCollection("entryentity");
			Set<Long> deptIdSet = new HashSet<>(1024);
			for (DynamicObject entry : entrys) {
				if (null != entry.getDynamicObject("dpt")) {
					deptIdSet.add(entry.getDynamicObject("dpt").getLong("id"));
				}
			}
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			// Uses the set built from the handler's jobs; rows without a department add nothing.
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptIdSet));
		}
	}

	private void doOrgnameBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
		// Excludes orgs already chosen on any row, so the same org cannot be picked twice.
		if (getAllOrgIDs().size() > 0) {
			// 排除已选择的组织
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", getAllOrgIDs()));
		}
	}

	/**
	 * 获取界面上的组织ID的IDs
	 * 
	 * @return
	 */
	private Set<Long> getAllOrgIDs() {
		// Collects the ids of the orgs chosen on "entryentity" rows; rows without an org are
		// skipped.
		IDataModel model = this.getModel();
		DynamicObject pricePro = model.getDataEntity(true);
		DynamicObjectCollection entrys = pricePro.getDynamicObjectCollection("entryentity");
		Set<Long> orgIds = new HashSet<>(1024);

		for (DynamicObject entry : entrys) {
			DynamicObject org = entry.getDynamicObject("orgname");
			if (null == org) {
				continue;
			}
			// A set, so an org chosen on two rows gives one id.
			orgIds.add(org.getLong("id"));
		}
		return orgIds;
	}

	/**
	 * 根据界面行，获取组织及下级组织
	 * 
	 * @return
	 */
	private List<Long> getAllOrgIDsByRowIndex(int index) {
		IDataModel model = this.getModel();
		List<Long> orgIncludeIds = new ArrayList<>(1024);
		// A row without an org gives an empty list, which matches nothing in the overlap test.
		if (null == model.getValue("orgname", index)) {
			return orgIncludeIds;
		}
		DynamicObject org = (DynamicObject) model.getValue("orgname", index);
		Object iscontainorg = model.getValue("iscontainorg", index);
		// 包含下级组织时，一并获取下级组织
		if (Boolean.parseBoolean(String.valueOf(iscontainorg))) {
			// With subordinates included, the row's org id is passed to getAllSubordinateOrgs and
			// the ids returned are appended.
			orgIncludeIds.add(org.getLong("id"));
			// The string and the boolean are passed to the org service exactly as written.
			List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgIncludeIds, true);
			orgIncludeIds.addAll(allSubordinateOrgs);
		} else {
			orgIncludeIds.add(org.getLong("id"));
		}
		return orgIncludeIds;
	}

	private void doPartybBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {

	}

	/**
	 * updateTabMainHideNavigation：隐藏、显示tabmain的页签导航
	 * 
	 * @param bool
	 */
	private void updateTabMainHideNavigation(boolean bool) {
		// Before the navigation is hidden, "tabcontent" is selected and activated, so the form is
		// not left on a tab the user can no longer reach.
		if (bool) {
			final Tab tab = this.getControl("tabmain");
			if (tab != null) {
				// A tab that is already current is not selected again.
				if (!"tabcontent".equals(tab.getCurrentTab())) {
					tab.selectTab("tabcontent");
					tab.activeTab("tabcontent");
				}
			}
		}
		// hideNav is sent as control metadata, which shows or hides the tab strip of "tabmain".
		final Map<String, Object> propertiesMap = new HashMap<String, Object>();
		propertiesMap.put("hideNav", bool);
		this.getView().updateControlMetadata("tabmain", propertiesMap);
	}

	/**
	 * Sets field access and navigation after binding, and acts on renewal or copy instructions
	 * left by the parent page.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 控制经办部门可编辑
		Object handlor = this.getModel().getValue("handlor");
		// Without a handler the department cannot be edited, matching doHandlorChange.
		if (null == handlor) {
			this.getView().setEnable(Boolean.FALSE, "handledept");// 经办部门
		} else {
			this.getView().setEnable(Boolean.TRUE, "handledept");
		}

		// 商机转化单据，附件面板不可编辑
		Object prosource = this.getModel().getValue("prosource");
		// prosource "2" protocols lock the attachment panel; every other source leaves it
		// editable.
		if ("2".equals(prosource)) {// 商机转化
			this.getView().setEnable(Boolean.FALSE, "attachmentpanel");
		} else {
			this.getView().setEnable(Boolean.TRUE, "attachmentpanel");
		}
		// Parent-page instructions apply only to protocols with prosource "1".
		if ("1".equals(prosource)) { // 正常录入
			// The parent's AppCache entry, keyed by its page id, carries "continue", "option" and
			// "protocolnum".
			if (null != this.getView().getParentView()
					&& null != AppCache.get(this.getView().getParentView().getPageId())) {
				// A renewal is "continue" set to true with no "option".
				if (Boolean.parseBoolean(
						AppCache.get(this.getView().getParentView().getPageId()).get("continue", String.class))
						&& AppCache.get(this.getView().getParentView().getPageId()).get("option",
								String.class) == null) { // 生成-续签
					// protocolnum holds the id of the protocol being renewed; it is parsed as a
					// long both for continueprobillno and for the query.
					String id = String.valueOf(AppCache.get(this.getView().getParentView().getPageId()).get("protocolnum",
							String.class));
					// 清空来源信息
					clearSrcData(this.getModel());
					// 设置续签表单信息
					this.getModel().setValue("continueprobillno", Long.parseLong(id));
					// The parent cache is emptied after the id is read, so the same renewal is not
					// applied again on the next bind.
					AppCache.get(this.getView().getParentView().getPageId()).clear();
					// 带出原来单据生效日期，加一天
					QFilter qFilter = new QFilter("id", "=", Long.parseLong(id));
					// The renewed protocol's effectdate plus one day becomes this protocol's
					// start; no change is made if that protocol is not found.
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("pmm_protocol", "effectdate",
							qFilter.toArray());
					if (dynamicObject != null) {
						// Setting effectdate fires propertyChanged, so the date order check in
						// doDateChange applies to the new value.
						this.getModel().setValue("effectdate",
								DateUtil.addDays(dynamicObject.getDate("effectdate"), 1));
					}
				}
			}
			// 生成-复制生成
			if (null != this.getView().getParentView() && String
					.valueOf(AppCache.get(this.getView().getParentView().getPageId()).get("option", String.class))
					.equals("copy")) {
				// 清空生效日期，失效日期
				clearData();
				// For the "copy" option the dates and source links are cleared and the parent
				// cache emptied; a missing option reads as "null" and does not match.
				AppCache.get(this.getView().getParentView().getPageId()).clear();
			}
		}
		// 存在驳回记录时显示页签导航
		if (null != this.getModel().getValue("id") && this.getReject() > 0) {
			// 显示页签
			updateTabMainHideNavigation(false);
		} else {
			// 隐藏页签
			updateTabMainHideNavigation(true);
		}

		// 供应商协同
		IDataModel model = this.getModel();
		// Collaboration visibility is restored from the stored issrm, without reloading the
		// supplier.
		if (null != model.getValue("partyb")) {
			boolean issuppcolla = Boolean.parseBoolean(String.valueOf(model.getValue("issrm")));
			IFormView view = this.getView();
			if (issuppcolla) {// 是供应商协同
				view.setVisible(Boolean.TRUE, "issupgood");
			} else {
				view.setVisible(Boolean.FALSE, "issupgood");
			}
		}
		// Row add, delete and advconap access applies only to prosource "2" with purmode "2" or
		// "3".
		Object purmode = model.getValue("purmode");
		// 控制基于组织新增和删除
		if ("2".equals(prosource) && ("2".equals(purmode) || "3".equals(purmode))) {
			// The buttons stay enabled only while no "entryentity" row has an org.
			boolean isEmpty = true;
			DynamicObjectCollection entryentity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
			for (DynamicObject row : entryentity) {
				if (null != row.get("orgname")) {
					isEmpty = false;
					break;
				}
			}
			// Once any row has an org, new, delete and advconap are locked.
			if (isEmpty) {
				// 新增、删除可编辑
				this.getView().setEnable(Boolean.TRUE, "tb_new", "tb_del", "advconap");
			} else {
				// 不可编辑
				this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del", "advconap");
			}
		}
	}

	/**
	 * A new protocol gets the current user as handler with that user's department, the
	 * purmode-based visibility flag, and base currency, currency and rate table from the org's
	 * company.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 经办人是当前用户需要带出它设置的部门
		IDataModel model = this.getModel();
		// Setting handlor through the model also fires propertyChanged; doHandlorChange is then
		// called directly as well.
		DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		model.setValue("handlor", bos_user);
		doHandlorChange(this.getModel());
		// 根据采购模式设置商品可见标识
		doPurmodeChange(this.getModel());
		// 币种，汇率表，本位币
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {
			// The org primary key is cast to Long, which assumes the org is keyed by a long id.
			Long orgID = (Long) org.getPkValue();
			Map<String, Long> currencyAndExRateMap = this.getCurrencyAndExRateTable(orgID);
			if (currencyAndExRateMap != null) {
				// Both loccurr and curr take the base currency, so a new protocol starts in base
				// currency and doCurrChange locks exchrate.
				model.setValue("loccurr", currencyAndExRateMap.get("baseCurrencyID"));
				// With no accounting info found, curr, loccurr and exratetable stay unset.
				model.setValue("curr", currencyAndExRateMap.get("baseCurrencyID"));
				model.setValue("exratetable", currencyAndExRateMap.get("exchangeRateTableID"));
			}
		}

	}

	public void afterCopyData(EventObject e) {
		String proSource = (String) getModel().getValue("prosource");
		DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity1");
		// 手动录入
		if ("1".equals(proSource) && entry.size() > 0) {
			// 复制默认含税，全部重新计算价格（含税，不含税）
			getModel().setValue("taxtype", "1");
			// Uses the tax-price chain, so the price without tax, taxes, amount and discount
			// follow the copied tax price.
			this.doTaxpriceCal(this.getModel(), "entryentity1");
		}
	}

	/**
	 * 公共方法，获取币种，汇率表，本位币
	 * 
	 * @param orgId
	 * @return
	 */
	private static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		// Returns null when the org id is null, no company is found, or the accounting info is
		// empty, and callers then leave the currency fields alone.
		if (orgId != null) {
			Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
			// The org is first resolved to its company, and the accounting info is read for that
			// company id.
			if (mapOrg != null && mapOrg.get("id") != null) {
				Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
				// The map carries "baseCurrencyID" and "exchangeRateTableID", which
				// afterCreateNewData reads by those keys.
				if (map != null && map.size() != 0) {
					return map;
				}
			}
		}
		return null;
	}

	/**
	 * With a department chosen, the handler list is narrowed to users who have a job in that
	 * department.
	 */
	private void doHandlorBeforeF7Select(BeforeF7SelectEvent e, IDataModel model) {
		Object handledept = model.getValue("handledept");
		if (null != handledept) {
			DynamicObject dept = (DynamicObject) handledept;
			// Without a department the handler list is left unfiltered.
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("entryentity.dpt", "=", dept.getLong("id")));
		}
	}

	/**
	 * Saves one attachment map against the given form and page and returns the first saved object.
	 */
	private static DynamicObject createBdAttachment(Map<String, Object> attachment, String formId, String pageId) {
		List<Map<String, Object>> attachments = new ArrayList<>();
		attachments.add(attachment);
		List<DynamicObject> attObjs = AttachmentFieldServiceHelper.saveAttachments(formId, pageId, attachments);
		// Only one attachment is saved per call, so the first element is the one passed in.
		return attObjs.get(0);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {

	}

	/**
	 * Reject rows are loaded only for saved protocols that have reject records; afterBindData uses
	 * the same test to show the tab navigation.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// getReject runs a query on each call, so this and afterBindData each query the reject
		// table.
		if (null != this.getModel().getValue("id") && this.getReject() > 0) {
			loadRejectData();
		}
	}

	/**
	 * 加载驳回原因
	 */
	private void loadRejectData() {
		// The protocol id links reject records through priceproid.
		String id = this.getModel().getDataEntity(true).getString("id");
		String selectors = "id,rejector,origin,priceproid,rejectdate,rejectreason,rejectphone";
		QFilter qFilter = new QFilter("priceproid", "=", id);
		// The reject records come in load order, and entry rows are added in that same order.
		DynamicObject[] rejects = BusinessDataServiceHelper.load("ent_reject", selectors, qFilter.toArray());
		// 附件
		Map<String, List<Map<String, Object>>> attachments = getAttachmentMap();
		// Maps each reject record id to the attachment objects gathered for it.
		Map<String, List<DynamicObject>> id_attachsMap = new HashMap<>(1024);
		List<DynamicObject> attachList = null;
		for (Map.Entry<String, List<Map<String, Object>>> bill : attachments.entrySet()) {
			if (id_attachsMap.containsKey(bill.getKey())) {
				attachList = id_attachsMap.get(bill.getKey());
			} else {
				attachList = new ArrayList<>(1024);
			}
			for (Map<String, Object> attachment : bill.getValue()) {
				DynamicObject attObj = AttachmentFieldServiceHelper
						.getAttCreatorByUID((String) attachment.get("uid"));
				// An attachment with no object yet is saved first and then looked up again by uid.
				if (null == attObj) {
					createBdAttachment(attachment, this.getModel().getDataEntityType().getName(),
							this.getView().getPageId());
					attObj = AttachmentFieldServiceHelper.getAttCreatorByUID((String) attachment.get("uid"));
				}
				// An attachment still not found after saving is skipped.
				if (null == attObj) {
					continue;
				}
				attachList.add(attObj);
			}
			id_attachsMap.put(bill.getKey(), attachList);
		}
		IDataModel model = this.getModel();

		// 填充驳回记录分录
		for (int i = 0; i < rejects.length; i++) {
			// The new row must exist before rejectattachment is read at index i, so row i is the
			// row just added only when entryentity2 starts empty.
			DynamicObject tempRow = model.getDataEntity(true).getDynamicObjectCollection("entryentity2").addNew();
			// 附件
			DynamicObjectCollection attachRows = (DynamicObjectCollection) model.getValue("rejectattachment", i);
			// Rejects and their rows share the index i.
			DynamicObject dyn = rejects[i];
			// Only rejects that have attachments get attachment rows.
			if (id_attachsMap.containsKey(dyn.getString("id"))) {
				List<DynamicObject> srcattachs = id_attachsMap.get(dyn.getString("id"));
				for (DynamicObject attDyn : srcattachs) {
					DynamicObject attachRow = attachRows.addNew();
					attachRow.set("fbasedataid", attDyn);
				}
				// Each attachment object becomes one fbasedataid row in the row's attachment
				// collection.
				tempRow.set("rejectattachment", attachRows);
			}
			// Reject details are copied field by field, and rejectphone goes into rejectorphone.
			tempRow.set("rejector", dyn.getString("rejector"));
			tempRow.set("rejectorphone", dyn.getString("rejectphone"));
			tempRow.set("rejectdate", dyn.getDate("rejectdate"));
			tempRow.set("rejectreason", dyn.getString("rejectreason"));

		}
	}

	/**
	 * Loads the protocol's reject records again and gets their attachments from the
	 * "attachmentpanelap1" panel, grouped by reject id.
	 */
	private Map<String, List<Map<String, Object>>> getAttachmentMap() {
		String id = this.getModel().getDataEntity(true).getString("id");
		String selectors = "id,rejector,origin,priceproid,rejectdate,rejectreason";
		QFilter qFilter = new QFilter("priceproid", "=", id);
		// Ids go into a set, so duplicate records give one lookup each.
		DynamicObject[] rejects = BusinessDataServiceHelper.load("ent_reject", selectors, qFilter.toArray());
		Set<String> idSet = new HashSet<>(1024);
		for (DynamicObject dyn : rejects) {
			idSet.add(dyn.getString("id"));
		}
		// The returned map is keyed by reject id string, which loadRejectData matches against
		// dyn.getString("id").
		Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments("ent_reject",
				idSet.toArray(), "attachmentpanelap1", false);
		return attachments;
	}

	/**
	 * 获取驳回记录的数量
	 * 
	 * @return
	 */
	private int getReject() {
		// Counts reject records whose priceproid equals this protocol's id.
		String id = this.getModel().getDataEntity(true).getString("id");
		String selectors = "id,rejector,origin,priceproid,rejectdate,rejectreason";
		QFilter qFilter = new QFilter("priceproid", "=", id);
		// Returns the count of query rows; zero means no rejects.
		return QueryServiceHelper.query("ent_reject", selectors, qFilter.toArray()).size();
	}

	/**
	 * 导入前校验
	 * 
	 * @param e
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// 生效日期，失效日期
		Object effectdate = e.getSourceData().get("effectdate");
		// Dates come from the source data as raw values and are parsed with a day pattern.
		Object invaliddate = e.getSourceData().get("invaliddate");
		// Entry checks run only when both dates are present, since they sit inside this condition.
		if (null != effectdate && null != invaliddate) {
			// Both values are read as "yyyy-MM-dd" strings before the comparison.
			Date effect = DateUtil.string2date(String.valueOf(effectdate), "yyyy-MM-dd");
			Date invalid = DateUtil.string2date(String.valueOf(invaliddate), "yyyy-MM-dd");
			// A date failure does not return, so a later entry failure replaces its cancel
			// message.
			if (effect.after(invalid)) {
				e.setCancel(true);
				e.setCancelMessage(String.format(ResManager.loadKDString("生效日期大于失效日期", "PmmProtocolEdit_2",
						"scm-pmm-formplugin")));
				e.setFireAfterImportData(false);
			}
			// 校验含税单价和折扣率
			Object entryentity1 = e.getSourceData().get("entryentity1");
			// Rows are read as JSON objects from the raw import data.
			if (null != entryentity1) {
				JSONArray entrys = (JSONArray) entryentity1;
				for (int i = 0; i < entrys.size(); i++) {
					JSONObject row = (JSONObject) entrys.get(i);
					// 折扣方式 B :单位折扣额 |含税单价和单位折扣额
					String discounttype = row.getString("discounttype");
					// Under type B, tax price 10 with discount 12 cancels the import; a missing
					// price or discount lets the row pass.
					if ("B".equals(discounttype)) {
						BigDecimal taxprice = row.getBigDecimal("taxprice");
						BigDecimal dctrate = row.getBigDecimal("dctrate");
						// Both values must be present for the comparison.
						if (null != taxprice && null != dctrate && dctrate.compareTo(taxprice) > 0) {
							String msg = ResManager.loadKDString("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。",
									"PmmProtocolEdit_4", "scm-pmm-formplugin");
							e.setCancel(true);
							e.setCancelMessage(String.format(msg));
							e.setFireAfterImportData(false);
							// Stops at the first bad row, so only one message is shown.
							return;
						}

					}
					// 折让方式 A：单位折扣率(%) |含税单价和单位折扣率
					if ("A".equals(discounttype)) {
						BigDecimal dctrate = row.getBigDecimal("dctrate");
						// Under type A a rate above 100 cancels the import; exactly 100 passes.
						if (null != dctrate && dctrate.compareTo(new BigDecimal("100")) > 0) {
							String msg = ResManager.loadKDString("折扣方式为单位折扣率(%)时，单位折扣(率)值范围[0,100]。",
									"PmmProtocolEdit_3", "scm-pmm-formplugin");
							e.setCancel(true);
							e.setCancelMessage(msg);
							e.setFireAfterImportData(false);
							return;
						}
					}

				}
			}
		}
	}

	/**
	 * 导入后
	 * 
	 * @param e
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		// Imported data bypasses propertyChanged, so the handlers are called directly here to fill
		// the derived fields.
		IDataModel model = this.getModel();
		// 采购模式--触发商品可见标识的赋值
		Object purmode = model.getValue("purmode");
		// doPurmodeChange also checks for null itself, so this guard only avoids the call.
		if (null != purmode) {
			doPurmodeChange(model);
		}
		// 触发供应商协同相关的赋值
		doSupplierChange(model);
		// 物料影响的特殊赋值，
		DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("entryentity1");
		// Each row is handled in turn with its 0-based index taken from seq.
		for (DynamicObject row : billentrys) {
			// seq is 1-based. Each row is made current before the handlers run, because
			// doTaxrateidChange reads the tax rate without a row index.
			int seq = row.getInt("seq") - 1;
			// Making the row current also affects the calculators, which work on the entry key,
			// not on a row index.
			model.setEntryCurrentRowIndex("entryentity1", seq);
			// 折扣方式为否时，折扣清空
			if ("NULL".equals(model.getValue("discounttype", seq))) {
				// 清空单位折扣（率）
				model.setValue("dctrate", null, seq);
				model.setValue("dctamount", null, seq);
			}
			// 触发物料的变更, keeping an imported unit over the base unit it sets
			if (null != row.get("material")) {
				// The unit is kept before doMaterialChange replaces it with the base unit, and is
				// put back right after.
				Object unit = row.get("unit");
				doMaterialChange(model, seq);
				if (null != unit) {
					model.setValue("unit", unit, seq);
				}
			}
			// 触发税率变更(税率，不含税价，税额)
			doTaxrateidChange(model, seq);

			// 触发数量变更（金额，折扣额，基准数量, 不含税价，税额）
			doQtyChange(model, seq, "entryentity1");

			// After the quantity handling, the tax-price chain runs again so that prices, taxes
			// and the discount amount follow from the imported tax price.
			doTaxpriceCal(model, "entryentity1");
		}
	}
}
