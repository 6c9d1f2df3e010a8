/*
 * Form plugin for a bill that puts products from a purchase protocol forward for approval; it
 * drives the entry grid, the F7 filters, imports and the confirm step. Picking a supplier, a
 * product or a tax price fills dependent row fields from the product and its product-pool record.
 * The goods F7 hides products that are already on the bill, on pending bills of the same protocol,
 * or under overlapping protocols of the same supplier that share an org. Once the confirm
 * operation has finished and the bill is outside any workflow, one of two things happens. If any
 * row already carries result "0", the plugin writes mappings and categories, sets the status,
 * saves and calls the listing service; otherwise it opens the pmm_prodauditcfm result form. Quick
 * product creation runs across callbacks: beforeDoOperation checks the selection, then an optional
 * overwrite confirm and a class picker follow, and the chosen class builds and saves products that
 * are set on the cached rows.
 */
package kd.scm.pmm.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BaseDataViewDetailUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.MalFuzzySearchUtil;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.ProdPoolCommandService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;
import kd.scm.pmm.business.service.impl.ProdPoolCommandServiceImpl;

/**
 * 协议关联商品审核-表单插件
 */
public class PmmProdAuditEdit extends AbstractBillPlugIn
		implements RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {
	private static Log log = LogFactory.getLog(PmmProdAuditEdit.class);
	
	/**
	 * Operation key of the confirm action and also the key of the toolbar item that resetStatus
	 * shows or hides.
	 */
	private static final String KEY_CONFIRM = "confirm";
	/**
	 * Custom param keys read by the pmm_prodauditcfm form that auditResult opens.
	 */
	private static final String MODE = "mode";
	private static final String BILLIDLIST = "billidlist";
	private static final String PMM_PRODAUDIT_CFM = "pmm_prodauditcfm";
	/**
	 * Close-callback id that makes closedCallBack reload the bill once the result form closes.
	 */
	private static final String RESULTCALLBACKID = "confirmActionId";

	// 企采商品申请-基本信息字段
	private static final String ENTRY_ENTITY = "entryentity"; // 分录
	private static final String GOODS = "goods"; // 商品名称
	private static final String GOOD_CLASS = "class"; // 商品类别
	private static final String BIZSTATUS = "cfmstatus"; // 状态
	private static final String BIZPARTNER = "bizpartner"; // 业务伙伴
	private static final String SUPPLIER = "supplier"; // 供应商

	/**
	 * Same field keys as GOODS and GOOD_CLASS above, used by the code that clears prices and class
	 * on a row.
	 */
	private static final String PROD_NUMBER = "goods"; // 商品编码
	private static final String PROD_CLASS = "class"; // 商品类别
	private static final String PROD_UNIT = "unit"; // 商品单位
	private static final String PROD_PRICE = "price"; // 商品不含税售价
	private static final String PROD_TAXPRICE = "taxprice"; // 商品含税售价
	private static final String PROD_SHOPPRICE = "shopprice"; // 商品含税售价
	private static final String PROD_TAXRATE = "taxrate"; //	商品税率
	
	private static final String PRICEEFFECTDATE = "priceeffectdate";
	private static final String PRICEINVALIDDATE = "priceinvaliddate";
	
	/**
	 * Values of the bill's biztype field: only "1" triggers the mapping and category write-back,
	 * and only "2" leaves submit-and-audit visible.
	 */
	private static final String BIZTYPE_UPLOAD = "1";
	private static final String BIZTYPE_DOWNLOAD = "2";

	/**
	 * Guards the confirm action. Items without a key pass through untouched, and the confirm
	 * operation is cancelled when the bill has no data entity or when its cfmstatus is not "A",
	 * the only status the tip allows results to be entered for.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// 菜单项标识
		String key = evt.getItemKey();
		// 操作标识
		String opkey = evt.getOperationKey();

		if (StringUtils.isEmpty(key)) {
			return;
		}

		if (KEY_CONFIRM.equals(opkey)) {
			// 只有审批状态等于待审批的单据才能录入审批结果
			DynamicObject tempObj = this.getModel().getDataEntity();
			if (tempObj == null) {
				evt.setCancel(true);
				return;
			}
			String bizStatus = tempObj.getString(BIZSTATUS);
			if (!"A".equals(bizStatus)) {
				this.getView().showTipNotification(ResManager.loadKDString("只有审批状态等于待审批的单据才能录入审批结果",
						"PmmProdAuditEdit_0", "scm-pmm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
	}

	/**
	 * Called after the confirm operation succeeds outside a workflow. Rows whose entryresult is
	 * "0" decide the path: if at least one exists, the results are applied here at once; if none
	 * exists, the pmm_prodauditcfm form opens in batch mode for this bill, and closedCallBack
	 * reloads the bill when that form closes.
	 */
	private void auditResult() {
		IDataModel model = this.getModel();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		Map<String, String> classMap = new HashMap<String, String>();
		Map<String, String> entryNoteMap = new HashMap<String, String>();
		DynamicObjectCollection entries = model.getEntryEntity(ENTRY_ENTITY);
		// Counts rows whose entryresult is "0"; for example, rows with results "0", "1", "0" give
		// 2.
		int unAudit = 0;
		for (DynamicObject entry : entries) {
			if ("0".equals(entry.getString("entryresult"))) {
				unAudit += 1;
			}
		}
		if (unAudit > 0) {
			// Goods-material mappings and categories are only written back for biztype "1". They
			// run before the status is set, so a failure leaves the bill unconfirmed for a retry.
			if (BIZTYPE_UPLOAD.equals(this.getModel().getValue("biztype"))) {
				// 审核通过后，更新商品信息：商品供应商-物料映射关联
				updateProdInfo();
			}
			// The status depends on whether every row is "0": 3 rows with 2 such rows give "C",
			// and 3 rows with 3 such rows give "D".
			if (unAudit != entries.size()) {
				this.getModel().setValue(BIZSTATUS, "C");
			} else {
				this.getModel().setValue(BIZSTATUS, "D");
			}
			// Saves the whole entity, new status included, before the listing service is called,
			// because that service receives only the bill id and not the in-memory entity.
			SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
			
			// 上下架状态自动变更
			ProdPoolCommandService prodPoolCommandService = new ProdPoolCommandServiceImpl();
			List<Long> prodAuditIdList = new ArrayList<>(8);
			prodAuditIdList.add(Long.valueOf(model.getDataEntity().getLong("id")));
			prodPoolCommandService.prodAuditCfm(prodAuditIdList);
			
			this.getView().showSuccessNotification(
					ResManager.loadKDString("审核成功", "PmmProdAuditEdit_4", "scm-ent-formplugin", new Object[0]));
		} else {
			// The class and entry-note maps are sent empty. The confirm form gets the bill key as
			// a string under billidlist, together with the batch mode and the biztype.
			paramMap.put("class", classMap);
			String billids = this.getModel().getDataEntity().getPkValue().toString();
			paramMap.put(BILLIDLIST, billids);
			paramMap.put(MODE, "batch");
			paramMap.put("entryNote", entryNoteMap);
			paramMap.put("biztype", this.getModel().getValue("biztype"));
			FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam(PMM_PRODAUDIT_CFM, paramMap,
					new CloseCallBack(this, RESULTCALLBACKID), ShowType.Modal);
			// Only biztype "2" changes the caption, to the delisting approval result title.
			if (BIZTYPE_DOWNLOAD.equals(this.getModel().getValue("biztype"))) {
				formShowParameter.setCaption(ResManager.loadKDString("下架审批结果", "PmmProdAuditcfm_8", "scm-pmm-formplugin", new Object[0]));
			}
			this.getView().showForm(formShowParameter);
		}
	}
	
	/**
	 * 审核通过后，更新商品信息：商品供应商-物料映射关联
	 */
	private void updateProdInfo() {
		// Only rows whose entryresult is "1" and that have goods contribute. Each such row maps
		// its goods id to its class id, and a row that also has a material adds a goods-material
		// pair. When two rows share one goods, the later row's class wins in the map.
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
		Map<Long, Long> prodIdAndCategoryIdMap = new HashMap<Long, Long>(entryEntity.size());
		Set<ProdMatMapping> newProdMatMappingSet = new HashSet<ProdMatMapping>(entryEntity.size());
		for(DynamicObject entry : entryEntity) {
			// 审核结果
			if("1".equals(entry.getString("entryresult"))) {
				DynamicObject goods = entry.getDynamicObject(GOODS);
				if(goods == null) {
					continue;
				}
				prodIdAndCategoryIdMap.put(goods.getLong("id"), entry.getDynamicObject(GOOD_CLASS).getLong("id"));
				if(entry.getDynamicObject("material") != null) {
					newProdMatMappingSet.add(new ProdMatMapping(goods.getLong("id") , entry.getDynamicObject("material").getLong("id")));
				}
			}
		}
		
		// 获取现有物料关联物料
		ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
		// Existing mappings are fetched for the goods ids collected above, so they can be compared
		// with the new pairs.
		Set<ProdMatMapping> prodMatMappings = prodMatMappingService.queryProdsByMatId(prodIdAndCategoryIdMap.keySet());
		
		// 差集，维护商品、物料映射关系
		newProdMatMappingSet.removeAll(prodMatMappings);
		prodMatMappingService.saveProdMatMapping(newProdMatMappingSet);
		
		// 更新商品-商品类别
		updateProdCategory(prodIdAndCategoryIdMap);
	}
	
	
	/**
	 * 修改商品-商品类别
	 * @param prodIdAndCategoryIdMap 商品、商品类别Id映射关系
	 */
	private void updateProdCategory(Map<Long, Long> prodIdAndCategoryIdMap) {
		// Returns when no approved row had goods, so no load with an empty id list is run.
		if(prodIdAndCategoryIdMap.isEmpty()) {
			return;
		}
		// Loads each product with every pmm_prodmanage field so that the save below writes whole
		// objects; each product then gets the class id mapped to its own id.
		String selectFields = DynamicObjectUtil.getSelectfields("pmm_prodmanage", false);
		DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", selectFields, new QFilter[]{new QFilter("id", "in", prodIdAndCategoryIdMap.keySet())});
		for(DynamicObject prod : prods) {
			prod.set("category", prodIdAndCategoryIdMap.get(prod.getLong("id")));
		}
		// The save skips mandatory-field checks and permission checks through operate options. Any
		// error or validation message is joined into a KDBizException, which ends auditResult
		// before the status is set.
		OperateOption option = OperateOption.create(); //忽略必录项校验
        option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        
        //忽略权限校验
        option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prods, option);
        if (!operationResult.isSuccess()) {
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo());
            throw new KDBizException(errorInfoDetails);
        }
	}

	/**
	 * Dispatches on the action id. After the result form closes, the bill is reloaded by its key,
	 * the view is refreshed and the dirty flag is cleared so the reload does not count as an edit.
	 * After the class picker closes, quick product creation continues.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		BillModel model = (BillModel) this.getModel();
		switch (actionId) {
		case RESULTCALLBACKID:
			model.load(model.getPKValue());
			this.getView().updateView();
			this.getModel().setDataChanged(false);
			break;
		case "quickcreategoods":
			this.doDealQuickcreategoods(closedCallBackEvent);
			break;			
		default:
			break;
		}
	}

	/**
	 * 快速新建商品
	 * 
	 * @param e
	 */
	private void doDealQuickcreategoods(ClosedCallBackEvent e) {
		// A null return means the picker closed without a choice, and nothing happens. Otherwise
		// the first selected row's key is taken as the class id, since the picker is
		// single-select; products are created for the cached rows and the bill save is invoked so
		// the new goods are stored with it.
		Object returnData = e.getReturnData();
		if (null != returnData) {
		Object classId = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
		quickCreateGoods(classId);
		this.getView().invokeOperation("save");
		}
	}

	
	@Override
	public void afterBindData(EventObject e) {
		// On each bind the default currency is applied when one is configured, then the toolbar
		// state is reset before cfmstatus is read.
		super.afterBindData(e);
		if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
			this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
		}
		resetStatus();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String cfmstatus = dataEntity.getString("cfmstatus");
		// The result and note columns show only once the bill has a status; a new bill with an
		// empty cfmstatus hides both.
		if (cfmstatus == null || String.valueOf(cfmstatus).isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "entryresult" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "note" });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "entryresult" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "note" });
		}
		
		// A bill without an org gets the org of the current request context.
		if(this.getModel().getValue("org") == null) {
			this.getModel().setValue("org", Long.valueOf(RequestContext.get().getOrgId()));
		}
		
		// Rows without goods are cleared after binding, and then the submit-and-audit button is
		// adjusted.
		setEntryValueByGoods();
		submitAndAuditButtonView();
	}
	
	/**
	 * 重置工具栏按钮
	 */
	public void resetStatus() {
		// Clears the dirty flag first, so values set during bind do not mark the bill as changed.
		// The confirm button is visible only when cfmstatus equals the unconfirmed enum value; a
		// null status leaves its visibility unchanged.
		this.getModel().setDataChanged(false);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String bizStatus = dataEntity.getString(BIZSTATUS);
		if (bizStatus == null) {
			return;
		}
		if (bizStatus.equals(ConfirmStatusEnum.UNCONFIRM.getVal())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { KEY_CONFIRM });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { KEY_CONFIRM });
		}
	}
	
	
	  /**
	   * 分录中商品为空时，清空该行的价格、类别、单位及价格日期
	   */
	private void setEntryValueByGoods() {
		// Walks the rows by index because setValue needs the row number. Each row without goods
		// has its seven price, class, unit and date fields set to null.
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		for (int rowIndex = 0; rowIndex < entrys.size(); rowIndex++ ){
			DynamicObject entry = entrys.get(rowIndex);
			if (entry.get(GOODS) == null) {
				model.setValue(PROD_PRICE, null, rowIndex);
				model.setValue(PROD_TAXPRICE, null, rowIndex);
				model.setValue(PROD_SHOPPRICE, null, rowIndex);
				model.setValue(PROD_CLASS, null, rowIndex);
				model.setValue(PROD_UNIT, null, rowIndex);
				model.setValue(PRICEEFFECTDATE, null, rowIndex);
				model.setValue(PRICEINVALIDDATE, null, rowIndex);
			}
		}
	}
	
	private void submitAndAuditButtonView() {
		// An enabled workflow definition for pmm_prodaudit disables submit-and-audit, and any
		// biztype other than "2" hides it. The button is therefore usable only for biztype "2"
		// when no workflow is enabled.
		if (!WorkflowServiceHelper.getEnabledProcDefByEntityNumber("pmm_prodaudit").isEmpty()){
			this.getView().setEnable(Boolean.FALSE, "submitandaudit");
		}
		if(!BIZTYPE_DOWNLOAD.equals(this.getModel().getValue("biztype"))) {
			this.getView().setVisible(Boolean.FALSE, "submitandaudit");
		}
	}

	public void registerListener(EventObject e) {
		// Registers this plugin for grid hyperlinks, for the goods F7 and its fuzzy search, and
		// for the org and protocol F7 filters.
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);
		BasedataEdit goods = this.getView().getControl(GOODS);
		goods.addBeforeF7SelectListener(this);
		goods.addBasedataFuzzySearchListener(this);
		BasedataEdit org = this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
		BasedataEdit protocolid = this.getView().getControl("protocolid");
		protocolid.addBeforeF7SelectListener(this);
		// Replaces the protocol's detail view: the default view is cancelled, and the pmm_protocol
		// form opens for the selected key instead.
		protocolid.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent ->{
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(BaseDataViewDetailUtil.buildShowParam(beforeF7ViewDetailEvent.getPkId(),"pmm_protocol","pmm_protocol"));	
		});
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Opens the clicked row's product as a pmm_prodmanage bill in view mode in a new main tab,
		// keyed by the goods id.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
		DynamicObject dynamicObject = rows.get(hyperLinkClickEvent.getRowIndex());
		DynamicObject goods = ((DynamicObject) dynamicObject.get("goods"));
		Long productId = goods.getLong("id");
		this.getView().showForm(BillFormUtil.assembleShowBillFormParam("pmm_prodmanage", ShowType.MainNewTabPage,
				OperationStatus.VIEW, productId, null, null));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the quick-create and batch-image operations are checked here; each check cancels
		// the operation when its rule fails.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if (StringUtils.equals(operate.getOperateKey(), "quickcreategoods")) {
			checkQuickCreateGoods(args);
		}
		if (StringUtils.equals(operate.getOperateKey(), "batchimportimage")) {
			checkBatchImportImage(args);
		}
	}
	
	/**
	 * 检查批量导入图片参数
	 * @param args
	 */
	private void checkBatchImportImage(BeforeDoOperationEventArgs args) {
		// At least one selected row is required. Selected rows without goods are skipped when the
		// goods ids are collected.
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
					"PmmProdAuditEdit_11", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

		List<Long> idList = new ArrayList<>(1024);
		DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		for (int seq : selectRows) {
			DynamicObject row = entryCol.get(seq);
			DynamicObject goods = row.getDynamicObject(GOODS);
			if (null != goods) {
				idList.add(goods.getLong("id"));
			}
		}
		
		// The supplier ids of the selected goods go into a set, and more than one distinct
		// supplier cancels. For example, goods from suppliers 7, 7 and 9 give {7,9} and fail.
		DynamicObjectCollection dynList = QueryServiceHelper.query("ent_prodmanage", "id,supplier", new QFilter("id", "in", idList).toArray());
		Set<Long> goodIds = new HashSet<Long>(dynList.size());
		dynList.forEach(t->goodIds.add(t.getLong("supplier")));
		if(goodIds.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择同一个供应商的商品。",
					"PmmProdAuditEdit_12", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		// The limit of 100 is checked after the supplier rule and counts only the selected rows
		// that had goods.
		if (idList.size() > 100) {
			this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。","PmmProdAuditEdit_13", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
        // Opens the picture import form in a new main tab, passing the goods ids and origin "ent"
        // as custom params.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_importpicture");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("goodsIds", idList);
        detailParamMap.put("origin", "ent");
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);	
	}

	/**
	 * 校验快速新建商品需要的参数
	 * 
	 * @param args
	 */
	private void checkQuickCreateGoods(BeforeDoOperationEventArgs args) {
		// Only selected rows whose protocol entry has a non-empty material name count, and if none
		// does, the operation is cancelled. If any counted row already has goods, the user is
		// asked whether to overwrite and the flow continues in confirmCallBack; otherwise the
		// class picker opens at once for rows without goods.
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
					"PmmProdAuditEdit_11", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
		boolean isExistGoods = false;
		boolean isEmptyGoods = true;
		for (int seq : selectRows) {
			DynamicObject row = entryCol.get(seq);
			DynamicObject protocolentry = row.getDynamicObject("protocolentry");
			if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) {
				isEmptyGoods = false;
				if (null != row.getDynamicObject(GOODS)) {
					isExistGoods = true;
				}
			}
		}
		if (isEmptyGoods) {
			this.getView().showTipNotification(ResManager.loadKDString("没有找到物料，无法自动创建商品。",
					"PmmProdAuditEdit_14", "scm-pmm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}

		if (isExistGoods) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("quickcreategoods", this);
			String confirmTip = "";
			// The overwrite question uses the single-row wording only when exactly one row is
			// selected.
			if(selectRows.length == 1) {
				confirmTip = ResManager.loadKDString("该行已存在商品，是否覆盖？", "EntProdRequestEdit_16", "scm-ent-formplugin", new Object[0]);
			} else {
				confirmTip = ResManager.loadKDString("部分行中已存在商品，是否覆盖？", "EntProdRequestEdit_17", "scm-ent-formplugin", new Object[0]);
			}
			this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
				confirmCallBacks);
		} else {
			this.showGoodClass(false);
		}
	}


	/**
	 * Second step of quick creation. With isYesNo true every selected row is taken; with false
	 * only rows whose protocol entry has a material name and whose goods is empty. The chosen row
	 * indexes are cached as JSON under "index", and quickCreateGoods reads them after the picker
	 * closes.
	 */
	private void showGoodClass(boolean isYesNo) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
		// The bill's business partner id is read here, and the matching supplier fills the sample
		// product and later the real ones.
		long bizpartner = dataEntity.getDynamicObject(BIZPARTNER).getLong("id");
		
		DynamicObject supplier = getSupplier(bizpartner);
		
		// This product is built from the first entry row with a protocol entry and class 0 only to
		// look up the code rule. It is never saved.
		DynamicObject firstRow = entryCol.get(0);
		for (DynamicObject row : entryCol) {
			if (null != row.getDynamicObject("protocolentry")) {
				firstRow = row;
				break;
			}
		}
		DynamicObject goods = this.createEntProdmanage(firstRow, bizpartner, 0L, supplier);
		List<Integer> indexs = new ArrayList<Integer>(1024);
		
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
		int[] selectRows = grid.getSelectRows();
		for (int index : selectRows) {
			DynamicObject row = entryCol.get(index);
			if (isYesNo) {
				indexs.add(index);
			}
			DynamicObject protocolentry = row.getDynamicObject("protocolentry");
			if (null != protocolentry && !protocolentry.getString("materialname").isEmpty() && !isYesNo && null == row.getDynamicObject(GOODS)) {
				indexs.add(index);
			}
		}
		// With no qualifying rows the picker does not open and no indexes are cached.
		if (indexs.size() == 0) {
			return;
		}
		this.getPageCache().put("index", SerializationUtils.toJsonString(indexs));
		
		String orgId = null;
		// The code-rule lookup passes a null org. When no rule is found, the user is told to
		// enable the product code rule and the picker does not open.
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("ent_prodmanage", goods, orgId);
		if (null == codeRule) {
			this.getView().showTipNotification(ResManager.loadKDString("请先启用商品编码规则。",
					"PmmProdAuditEdit_15", "scm-pmm-formplugin", new Object[0]));
			return;
		}

		// Looks up the goods class standard by a fixed number; if found, its id is passed to the
		// picker as groupStandard.
		QFilter classQfilter = new QFilter("number", "=", "00000801");
		DynamicObjectCollection classStandards = QueryServiceHelper.query("bd_goodsclassstandard", "id",
				classQfilter.toArray());

		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		// The class picker is a single-select lookup list in a modal window, marked as having
		// rights and filtered to level-3 classes of the same standard. Its callback id routes the
		// close back to closedCallBack.
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bd_item_classtreelistf7");
		parameter.setBillFormId("mdr_goodsclass");
		// This show type is replaced by Modal a few lines below.
		parameter.getOpenStyle().setShowType(ShowType.Default);
		CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "quickcreategoods");
		parameter.setCloseCallBack(closeCallBack);
		parameter.setShowTitle(false);
		parameter.setLookUp(true);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setMultiSelect(false);
		parameter.setHasRight(true);
		QFilter qFilter = new QFilter("level", "=", 3);
		qFilter.and("standard.number", "=", "00000801");
		parameter.getListFilterParameter().getQFilters().add(qFilter);
		Map<String, Object> paramMap = new HashMap<String, Object>(1024);
		if (classStandards.size() > 0) {
			paramMap.put("groupStandard", classStandards.get(0).getLong("id"));
		}
		parameter.getCustomParams().putAll(paramMap);
		this.getView().showForm(parameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if (StringUtils.equals("quickcreategoods", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				this.showGoodClass(true);
			} else {
				this.showGoodClass(false);
			}
		}
	}

	/**
	 * Builds one product for each cached row index whose protocol entry has a material name, using
	 * the picked class, and saves them all in one pmm_prodmanage save with strict mode off and
	 * rights granted. An empty cache entry returns without work, and the cache key is removed on
	 * both paths so a later run cannot reuse old indexes.
	 */
	private void quickCreateGoods(Object classId) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection(ENTRY_ENTITY);
		long bizpartner = dataEntity.getDynamicObject(BIZPARTNER).getLong("id");
		DynamicObject supplierDyn = getSupplier(bizpartner);

		
		List<DynamicObject> prods = new ArrayList<DynamicObject>(1024);
		// 记录行号 <行号，商品>
		Map<Integer, DynamicObject> seq_GoodsMap = new HashMap<>(1024);
		String indexstr = this.getPageCache().get("index");
		if (StringUtils.isEmpty(indexstr)) {
			this.getPageCache().remove("index");
			return;
		}
		// Cached indexes are 0-based grid positions, while the map below is keyed by each row's
		// 1-based seq.
		List<Integer> indexs = (List<Integer>) SerializationUtils.fromJsonString(indexstr, List.class);
		for (int seq : indexs) {
			DynamicObject row = entryCol.get(seq);
			DynamicObject protocolentry = row.getDynamicObject("protocolentry");
			if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) {
				DynamicObject goods = this.createEntProdmanage(row, bizpartner, classId, supplierDyn);
				prods.add(goods);
				seq_GoodsMap.put(row.getInt("seq"), goods);
			}
		}
		this.getPageCache().remove("index");
		if (prods.size() > 0) {
			OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");
			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_prodmanage", prods.toArray(new DynamicObject[0]), saveOption);
			if (!saveResult.isSuccess()) {
				// A failed product save aborts with its messages, so the bill is not saved either.
				throw new KDBizException(ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
			} else {
				for(int seq : indexs) {
					// Looks up by index + 1 to match the seq key, so index 2 is the row with seq
					// 3. Rows skipped above have no map entry and keep their goods.
					if(null != seq_GoodsMap.get(seq + 1)) {
						 DynamicObject goods = seq_GoodsMap.get(seq + 1);
						 this.getModel().setValue(GOODS, goods, seq);
					}
				}
			}
		}
	}

	/**
	 * Finds a bd_supplier by business partner, narrowed to the bill's supplier when one is set,
	 * whether that field holds an object or a raw id. Only id and createorg.id are selected, and
	 * createEntProdmanage also handles a null result.
	 */
	private DynamicObject getSupplier(long bizpartner) {
		QFilter qFilter = new QFilter("bizpartner", "=", bizpartner);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if (null != dataEntity.get(SUPPLIER)) {
			if(dataEntity.get(SUPPLIER) instanceof DynamicObject) {
				qFilter.and(new QFilter("id", "=", dataEntity.getDynamicObject(SUPPLIER).getLong("id")));
			} else {
				Long supplierId = Long.parseLong(String.valueOf(dataEntity.get(SUPPLIER)));
				qFilter.and(new QFilter("id", "=",supplierId));
			}
		}
		DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,createorg.id", qFilter.toArray());
		return supplier;
	}

	/**
	 * Builds an unsaved pmm_prodmanage object with a new primary key. Name, prices, tax rate and
	 * unit come from the row's protocol entry, the class comes from classId, and the status fields
	 * are fixed literals. Supplier and create org are set only when a supplier was found, and the
	 * currency only when the bill has a protocol.
	 */
	private DynamicObject createEntProdmanage(DynamicObject row, long bizpartner, Object classId,
			DynamicObject supplier) {
		String entityName = "pmm_prodmanage";
		DynamicObject entGood = ORM.create().newDynamicObject(entityName);
		ORM.create().setPrimaryKey(entGood);
		DynamicObject protocolentry = row.getDynamicObject("protocolentry");
		entGood.set("name", protocolentry.getString("materialname"));
		entGood.set("price", protocolentry.getBigDecimal(PROD_PRICE));
		entGood.set("taxrateid", protocolentry.getDynamicObject("taxrateid"));
		entGood.set("taxprice", protocolentry.getBigDecimal(PROD_TAXPRICE));
		entGood.set("unit", protocolentry.getDynamicObject(PROD_UNIT));
		// classId is converted through its string form, so it can be a Long or a list key value;
		// the 0L passed by showGoodClass gives class 0.
		entGood.set("category_id", Long.parseLong(String.valueOf(classId)));
		entGood.set("origin", "2");
		entGood.set("status", "A");
		entGood.set("enable", "1");
		entGood.set("mallstatus", "F");
		entGood.set("source", "1");
		entGood.set("standard", Long.parseLong("944841720602823680"));
		entGood.set("bizpartner", bizpartner);
		if(null != supplier) {
			entGood.set(SUPPLIER, supplier.getLong("id"));
			entGood.set("createorg_id", supplier.getLong("createorg.id"));
		}
		entGood.set("creator_id", RequestContext.get().getCurrUserId());
		DynamicObject protocolid = this.getModel().getDataEntity(true).getDynamicObject("protocolid");
		if (null != protocolid) {
			entGood.set("curr", protocolid.getDynamicObject("curr"));
		}
		return entGood;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String itemKey = args.getOperateKey();
		switch (itemKey) {
		case KEY_CONFIRM:
			DynamicObject dataEntity = this.getModel().getDataEntity();
			boolean inProcess = WorkflowServiceHelper.inProcess(dataEntity.getString("id"));
			if(!inProcess) {
				auditResult();
			} else {
				this.getView().showTipNotification(ResManager.loadKDString(
						"单据已在流程中流转，不能审批。", "PmmProdAuditEdit_3", "scm-pmm-formplugin", new Object[0]));
			}
			break;
		case "submit":
			if (args.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String property = args.getProperty().getName();
		switch (property) {
		// Choosing a supplier sets the business partner from the supplier record, then deletes all
		// rows and adds one blank row, because the existing goods were filtered for the old
		// supplier. Clearing the supplier does nothing.
		case SUPPLIER:
			DynamicObject supplierdy = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
			if(supplierdy == null){
				return;
			}
			QFilter enterFilter = new QFilter("id", "=", supplierdy.get("id"));
			DynamicObject[] suppliers  = BusinessDataServiceHelper.load("bd_supplier",
					"id,name,number,bizpartner", new QFilter[] { enterFilter });
			for (DynamicObject dyn : suppliers) {
				DynamicObject bizpartnerdy = (DynamicObject) dyn.get("bizpartner");
				if (null != bizpartnerdy) {
					model.setValue(BIZPARTNER, bizpartnerdy.get("id"));
				}				
			}
			this.getModel().deleteEntryData(ENTRY_ENTITY);
			this.getModel().createNewEntryRow(ENTRY_ENTITY);
			break;
		case GOODS:
			// Only the first entry of the change set is handled, so that entry's row index is the
			// one recalculated.
			int rowIndex = args.getChangeSet()[0].getRowIndex();
			doProdChange(rowIndex, model, property);
			break;
		case PROD_TAXPRICE:
			doTaxPriceChange(model, property, args, view);
			break;
		default:
			break;
		}
	}

	/**
	 * Without goods on the row, the tax price is cleared on the row entity directly and nothing is
	 * derived from it. Otherwise the price and shop price are recalculated and the view is
	 * refreshed.
	 */
	private void doTaxPriceChange(IDataModel model, String property, PropertyChangedArgs args, IFormView view) {
		int rowIndex = args.getChangeSet()[0].getRowIndex();
		IEntryOperate entryOperate = this.getModel();
		DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
		DynamicObject entryprod = entry.getDynamicObject(GOODS);
		if (null == entryprod) {
			entry.set(PROD_TAXPRICE, null);
			return;
		}
		
		calTaxprice(model, rowIndex, property);
		view.updateView();
	}

	/**
	 * Derives the net price from the row's tax price and the product's taxrate. taxtype 0 uses
	 * calPriceIsPriceInTax and any other value uses calPrice. The shop price is set equal to the
	 * entered tax price.
	 */
	private void calTaxprice(IDataModel model, int rowIndex, String property) {
		BigDecimal taxPrice = (BigDecimal) model.getValue(property, rowIndex);
		IEntryOperate entryOperate = this.getModel();
		DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
		DynamicObject entryprod = entry.getDynamicObject(GOODS);
		BigDecimal taxRate = entryprod.getBigDecimal(PROD_TAXRATE);
		BigDecimal price = BigDecimal.ZERO;
		int taxtype = entryprod.getInt("taxtype");
		if (0 == taxtype) {
			price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, 2);
		} else {
			price = CalculateUtils.calPrice(taxPrice, taxRate, 2);
		}
		
		model.setValue(PROD_PRICE, price, rowIndex);
		model.setValue(PROD_SHOPPRICE, taxPrice, rowIndex);
	}

	/**
	 * Clearing goods empties nine dependent fields, including minimum order quantity and lead
	 * time. Otherwise the unit comes from the product first, setProdPriceData may then overwrite
	 * unit and prices from the pool, and the product's category sets the class last.
	 */
	private void doProdChange(int rowIndex, IDataModel model, String property) {
		DynamicObject prod = (DynamicObject) model.getValue(property, rowIndex);
		if (prod == null) {
			model.setValue(PROD_UNIT, null, rowIndex);
			model.setValue(PROD_PRICE, null, rowIndex);
			model.setValue(PROD_TAXPRICE, null, rowIndex);
			model.setValue(PROD_SHOPPRICE, null, rowIndex);
			model.setValue(PROD_CLASS, null, rowIndex);
			model.setValue(PRICEEFFECTDATE, null, rowIndex);
			model.setValue(PRICEINVALIDDATE, null, rowIndex);
			model.setValue("minorderqty", null, rowIndex);
			model.setValue("leadtime", null, rowIndex);
			return;
		}
		
		Object unit = prod.get("unit.id");
		if (null != unit) {
			model.setValue(PROD_UNIT, unit, rowIndex);
		}
		
		// 商品商家优价存在才生效
		setProdPriceData(model, rowIndex, prod);

		DynamicObject cate = (DynamicObject) prod.get("category");
		if (null != cate) {
			model.setValue(PROD_CLASS, cate.get("id"), rowIndex);
		}			
	}

	/**
	 * Matches pool records by goods and by the bill's protocol, or, when the bill has no protocol,
	 * by a protocol that is null or 0.
	 */
	private void setProdPriceData(IDataModel model, int rowIndex, DynamicObject prod) {
		long prodId = prod.getLong("id");
		QFilter qFilter = new QFilter("goods", "=", prodId);
		Object protocol = this.getModel().getValue("protocolid");
		if (protocol != null) {
			DynamicObject protocolDyn = (DynamicObject) protocol;
			qFilter.and(new QFilter("protocol_id", "=", protocolDyn.getLong("id")));
		} else {
			qFilter.and(new QFilter("protocol_id","is null",0L).or(new QFilter("protocol_id","=",0L)));
		}
		DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
				"id,goods,unit,taxprice,price,priceeffectdate,priceinvaliddate,minorderqty,leadtime,protocolentry.id protocolentry,protocolentry.material material,protocolentry.auxpty auxpty",
				qFilter.toArray());
		// Each matching record overwrites the row, so with several matches the last one returned
		// wins. Protocol entry, material and auxiliary property are copied along with prices,
		// dates, lead time and minimum quantity.
		for (DynamicObject prodPool : prodPools) {
			model.setValue(PROD_PRICE, prodPool.getBigDecimal("price"), rowIndex);
			model.setValue(PROD_TAXPRICE, prodPool.getBigDecimal("taxprice"), rowIndex);
			model.setValue(PROD_SHOPPRICE, prodPool.getBigDecimal("taxprice"), rowIndex);
			model.setValue(PROD_UNIT, prodPool.getLong("unit"), rowIndex);
			model.setValue(PRICEEFFECTDATE, prodPool.getDate("priceeffectdate"), rowIndex);
			model.setValue(PRICEINVALIDDATE, prodPool.getDate("priceinvaliddate"), rowIndex);
			model.setValue("leadtime", prodPool.get("leadtime"), rowIndex);
			model.setValue("minorderqty", prodPool.get("minorderqty"), rowIndex);
			
			model.setValue("protocolentry", prodPool.getLong("protocolentry"), rowIndex);
			model.setValue("material", prodPool.getLong("material"), rowIndex);
			model.setValue("auxpty", prodPool.getLong("auxpty"), rowIndex);
		}
		
		//商品商家优价为空，直接设置商品物料价格
		BigDecimal taxpriceB = new BigDecimal(String.valueOf(model.getValue(PROD_TAXPRICE, rowIndex)));
		BigDecimal price = prod.getBigDecimal(PROD_PRICE);
		if (taxpriceB.compareTo(BigDecimal.ZERO) == 0) {
			if (null != price) {
				model.setValue(PROD_PRICE, price, rowIndex);
			}
			BigDecimal taxPrice = prod.getBigDecimal(PROD_TAXPRICE);
			if (null != taxPrice) {
				model.setValue(PROD_TAXPRICE, taxPrice, rowIndex);
			}
			BigDecimal shopPrice = prod.getBigDecimal(PROD_SHOPPRICE);
			if (null != shopPrice) {
				model.setValue(PROD_SHOPPRICE, shopPrice, rowIndex);
			}
		}
	}

	/**
	 * Adds list filters for the goods, org and protocol fields before their F7 opens.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		final String fieldKey = event.getProperty().getName();
		final ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		switch (fieldKey) {
		case GOODS:
			setGoodsFilter(showParameter, event);
			break;
		case "org":
			setOrgFilter(showParameter,event);
			break;
		case "protocolid":
			setProtocolFilter(showParameter);
		default:
			break;
		}
	}
	
	/**
	 * 重构采购组织控件过滤
	 * 
	 * @param showParameter
	 * @param event
	 */
	private void setOrgFilter(ListShowParameter showParameter, BeforeF7SelectEvent event) {
		// 获取当前用户所有采购组织
		List<Long> userHasAllPurPermissionOrgs = OrgUtil.getUserHasAllPurPermissionOrgs();
		// Clears any preset filters, so only the orgs returned by
		// OrgUtil.getUserHasAllPurPermissionOrgs remain.
		showParameter.getListFilterParameter().getQFilters().clear();
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", userHasAllPurPermissionOrgs));
	}

	/**
	 * Builds the goods F7 filter. Without a supplier, the F7 is cancelled with a prompt. Otherwise
	 * goods must belong to the supplier with status "C", must not already be on this bill, and
	 * must not fall into the exclusion sets built below.
	 */
	private void setGoodsFilter(ListShowParameter showParameter, BeforeF7SelectEvent event) {
		DynamicObject supplierdy = this.getModel().getDataEntity().getDynamicObject(SUPPLIER);
		if(supplierdy == null){
			this.getView().showConfirm(ResManager.loadKDString("请先录入“商家”，再录入商品明细", "PmmProdAuditEdit_2", "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK);
			event.setCancel(true);
			return;
		}
		QFilter qfilter = new QFilter(SUPPLIER, "=", supplierdy.get("id"));
		qfilter.and(new QFilter("status", "=", "C"));
		DynamicObjectCollection newObject = this.getModel().getEntryEntity(ENTRY_ENTITY);
		List<Object> list = new ArrayList<Object>(newObject.size());
		for(DynamicObject dyn : newObject) {
			Object goodsid = dyn.get("goods.id");
			if(null != goodsid) {
				list.add(dyn.get("goods.id"));
			}
		}
		
		Set<Long> goodsSet = new HashSet<Long>(1024);
		// With a protocol, goods on bills of the same protocol and biztype that are still in
		// cfmstatus "A" are excluded.
		Object protocolid = this.getModel().getValue("protocolid");
		String biztype = (String) this.getModel().getValue("biztype");
		if(null != protocolid) {
			QFilter qFilter = new QFilter("protocolid", "=",((DynamicObject)protocolid).getPkValue());
			qFilter.and("biztype", "=", biztype);
			qFilter.and(new QFilter("cfmstatus", "=", "A"));
			DynamicObjectCollection prodRequests = QueryServiceHelper.query("pmm_prodaudit", "protocolid,entryentity.goods", qFilter.toArray());
			for(DynamicObject row : prodRequests) {
				goodsSet.add(row.getLong("entryentity.goods"));
			}
			// For biztype "1", goods already in this protocol's pool with a mall status other than
			// SOLDOUT or BACKMODIFY are excluded as well. For other biztypes the goods must
			// instead be SOLD or UNSOLD in a pool entry of this protocol.
			if(BIZTYPE_UPLOAD.equals(biztype)) {
				QFilter prodPoolQFilter = new QFilter("protocol", "=",((DynamicObject)protocolid).getPkValue());
				prodPoolQFilter.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLDOUT.getVal()).and("mallstatus", "!=", MallStatusEnum.BACKMODIFY.getVal()));	
				DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "goods,protocol", prodPoolQFilter.toArray());
				prodPools.forEach(prodPool -> goodsSet.add(prodPool.getLong("goods")));
			} else {
				qfilter.and(new QFilter("protocolentry.prodpool.mallstatus","in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
				qfilter.and(new QFilter("protocolentry.protocol","=", ((DynamicObject)protocolid).getPkValue()));
			}
			
			//取双方协议商品交集，商品不能重复
			Set<Long> goodsIdsByConflict = getGoodsIdsByConflict();
			if(goodsIdsByConflict.size() > 0) {
				qfilter.and(new QFilter("id", "not in", goodsIdsByConflict));
			}
		} else {
			// Without a protocol, biztype "1" allows pool status SOLDOUT, TEMPSTATUS or
			// BACKMODIFY, and other biztypes allow SOLD or UNSOLD; in both cases the pool entry's
			// protocol must be 0.
			if(BIZTYPE_UPLOAD.equals(biztype)) {
				qfilter.and(new QFilter("protocolentry.prodpool.mallstatus","=", MallStatusEnum.SOLDOUT.getVal())
						.or("protocolentry.prodpool.mallstatus","=", MallStatusEnum.TEMPSTATUS.getVal())
						.or("protocolentry.prodpool.mallstatus","=", MallStatusEnum.BACKMODIFY.getVal()));
			} else {
				qfilter.and(new QFilter("protocolentry.prodpool.mallstatus","in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));		
			}
			qfilter.and(new QFilter("protocolentry.protocol","=", 0L));
		}
		// The main filter is always added, and each exclusion set is added as its own not-in
		// filter only when it is non-empty.
		showParameter.getListFilterParameter().getQFilters().add(qfilter);
		if(list.size() > 0) {
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
		}
		if(goodsSet.size() > 0) {
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", goodsSet));
		}
		// ismergerows is passed to the goods list as a custom param.
		showParameter.setCustomParam("ismergerows", true);
	}
	
	/**
	 * 取冲突商品交集
	 */
	private Set<Long> getGoodsIdsByConflict(){
		Set<Long> removeGoodsIds = new HashSet<Long>(1024);
		DynamicObject protocol = (DynamicObject) this.getModel().getValue("protocolid");
		DynamicObject supplier = (DynamicObject) this.getModel().getValue(SUPPLIER);
		if(protocol != null && supplier != null) {
			Date effectdate = protocol.getDate("effectdate");
			// The invalid date is moved to the end of its day so that a protocol ending on that
			// day still counts. Candidates are the protocols with this supplier as partyb whose
			// date ranges overlap.
			Date invaliddate = DateUtil.string2date(DateUtil.getFormatEndDate(protocol.getDate("invaliddate")), "yyyy-MM-dd HH:mm:ss");
			QFilter qFilter = new QFilter("partyb.id", "=",supplier.getLong("id"));
			qFilter.and(new QFilter("effectdate", "<=",invaliddate));
			qFilter.and(new QFilter("invaliddate", ">=",effectdate));
			Map<Long, List<Object>> protocolId_DynMap = getProtocolMap(qFilter);
			
			//存在相同时间段内的协议数据，验证重复性
			Set<Long> conflictIds = new HashSet<Long>(1024);
			Long srcProtocolId = protocol.getLong("id");
			List<Object> srcDataList = protocolId_DynMap.get(srcProtocolId);
			// Index 2 of each map value is the org set; indexes 0 and 1 are the effect and invalid
			// dates, as getProtocolMap builds them.
			Set<Long> srcOrgSet = (Set<Long>) srcDataList.get(2);
			for (Map.Entry<Long, List<Object>> map :  protocolId_DynMap.entrySet()) {
				Long id = map.getKey();
				if(srcProtocolId.equals(id)) {
					continue;
				}
				List<Object> dataList = map.getValue();
				Date tarEffectdate = (Date) dataList.get(0);
				Date tarInvaliddate = (Date) dataList.get(1);
				Set<Long> tarOrgSet = (Set<Long>) dataList.get(2);
				Set<Long> sharedOrgIds = getSharedOrgIds(srcOrgSet, tarOrgSet);
				// The overlap test is inclusive: days 10–20 and days 20–30 overlap because neither
				// start is after the other's end. The orgs must also intersect, and another
				// protocol with no orgs counts as sharing.
				if(null != tarEffectdate && null != tarInvaliddate && (!effectdate.after(tarInvaliddate) && !invaliddate.before(tarEffectdate)) && sharedOrgIds.size() > 0) {
					// 协议存在重复性
					conflictIds.add(id);
				}
			}
			
			
			if(conflictIds.size() > 0) {
				// Pool rows under conflicting protocols qualify only with protocol status A or B,
				// mall status A or B, and sale status A or C.
				QFilter filter2 = new QFilter("protocol.id", "in", conflictIds);
				QFilter protocolStatus = new QFilter("protocol.protocolstatus", "=", "A");
				protocolStatus.or(new QFilter("protocol.protocolstatus", "=", "B"));
				QFilter malstatus = new QFilter("mallstatus", "=", "A");
				malstatus.or(new QFilter("mallstatus","=","B"));
				QFilter salestatus = new QFilter("salestatus", "=", "A");
				salestatus.or(new QFilter("salestatus","=","C"));
				filter2.and(protocolStatus).and(malstatus).and(salestatus);
				String prodSelectors = "id,goods.id,entryentity.orgname";
				DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodpool", prodSelectors, new QFilter[] {filter2});    
				for(DynamicObject row : prodDynColl) {
					// A pool row's goods is hidden when its org is among the bill protocol's orgs
					// or is 0.
					if(srcOrgSet.contains(row.getLong("entryentity.orgname")) || 0L == row.getLong("entryentity.orgname")) {
						removeGoodsIds.add(row.getLong("goods.id"));
					}	 
				}
			}
			// Goods on pending requests under overlapping protocols are added last.
			removeGoodsIds.addAll(getGoodsIdsByProdRequest(supplier.getLong("id"), srcProtocolId));
			return removeGoodsIds;
		}
		return removeGoodsIds;	
	}
	
	/**
	 * 获取协议相关数据
	 * @param qFilter
	 * @return
	 */
	private Map<Long, List<Object>> getProtocolMap(QFilter qFilter) {		
		// 获取协议相关数据
		String selectors = "id,effectdate,invaliddate,purmode,entryentity.orgname";
		// The query returns one row per protocol entry, so rows of one protocol are merged: its
		// org set accumulates, and its list is rebuilt as [effectdate, invaliddate, orgs]. For
		// example, two rows for protocol 5 with orgs 11 and 12 give 5 -> [eff, inv, {11,12}].
		Map<Long, List<Object>> protocolId_DynMap = new HashMap<Long, List<Object>>(1024);
		DynamicObjectCollection pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());
		for (DynamicObject row : pmmProtocols) {
			Long id = row.getLong("id");
			Date effectdate = row.getDate("effectdate");
			Date invaliddate = row.getDate("invaliddate");
			List<Object> dataList = new ArrayList<Object>(1024);
			Set<Long> orgIDSet = new HashSet<Long>(1024);
			if(null != protocolId_DynMap.get(id)) {
				dataList = protocolId_DynMap.get(id);
				orgIDSet = (Set<Long>) dataList.get(2);
			}
			orgIDSet.add(row.getLong("entryentity.orgname"));
			dataList.clear();
			dataList.add(effectdate);
			dataList.add(invaliddate);
			dataList.add(orgIDSet);
			protocolId_DynMap.put(id, dataList);		
		}
		
		return protocolId_DynMap;
	}
	
	/**
	 * 根据供应商获取审批中的商品申请单，若协议存在重复性，则该协议下的商品不能选择
	 * @param supId 供应商
	 * @param srcProtocolId 当前协议
	 * @return
	 */
	private Set<Long> getGoodsIdsByProdRequest(long supId, Long srcProtocolId){
		// Collects goods from the supplier's ent_prodrequest bills with biztype "1" whose
		// cfmstatus or billstatus is "A", grouped by protocol. Rows whose protocol or goods is 0
		// are skipped.
		Set<Long> removeGoodsIds = new HashSet<Long>(1024);
		// 根据供应商获取审核中的商品申请
		QFilter filter = new QFilter("supplier.id", "in", supId);
		QFilter statusFilter = new QFilter(BIZSTATUS, "=", "A");
		statusFilter.or(new QFilter("billstatus", "=", "A"));	
		filter.and(statusFilter);
		filter.and(new QFilter("biztype", "=", BIZTYPE_UPLOAD));
		String prodSelectors = "id,entryentity.goods.id,protocolid,billno";
		DynamicObjectCollection prodDynColl = QueryServiceHelper.query("ent_prodrequest", prodSelectors, new QFilter[] {filter});    
		
		// 含有协议
		Map<Long, List<Long>> protocolId_GoodsIdMap = new HashMap<Long, List<Long>>(1024);
		for(DynamicObject prod : prodDynColl) {
			Long protocolId = prod.getLong("protocolid");
			Long goodsId = prod.getLong("entryentity.goods.id");
			if(null != protocolId && !protocolId.equals(0L) && null != goodsId && !goodsId.equals(0L)) {
				List<Long> goodsIds = new ArrayList<Long>(1024);
				if(null != protocolId_GoodsIdMap.get(protocolId)) {
					goodsIds = protocolId_GoodsIdMap.get(protocolId);
				}
				goodsIds.add(goodsId);
				protocolId_GoodsIdMap.put(protocolId, goodsIds);
			}
		}
		
		if(protocolId_GoodsIdMap.size() > 0) {
			// The current protocol is loaded alongside so its dates and orgs can be compared.
			// Unlike getGoodsIdsByConflict, its invalid date is used as stored, not moved to the
			// end of the day.
			QFilter qFilter = new QFilter("id", "in", protocolId_GoodsIdMap.keySet());
			qFilter.or(new QFilter("id", "=", srcProtocolId));
			Map<Long, List<Object>> protocolId_DynMap = getProtocolMap(qFilter);
			
			//存在相同时间段内的协议数据，验证重复性
			List<Object> srcDataList = protocolId_DynMap.get(srcProtocolId);
			Date effectdate = (Date) srcDataList.get(0);
			Date invaliddate = (Date) srcDataList.get(1);	
			Set<Long> srcOrgSet = (Set<Long>) srcDataList.get(2);
			for (Map.Entry<Long, List<Object>> map :  protocolId_DynMap.entrySet()) {
				Long id = map.getKey();
				if(srcProtocolId.equals(id)) {
					continue;
				}
				List<Object> dataList = map.getValue();
				Date tarEffectdate = (Date) dataList.get(0);
				Date tarInvaliddate = (Date) dataList.get(1);
				Set<Long> tarOrgSet = (Set<Long>) dataList.get(2);
				Set<Long> sharedOrgIds = getSharedOrgIds(srcOrgSet, tarOrgSet);
				// A request's goods are excluded when its protocol overlaps the current one
				// inclusively and shares an org, by the same test as getGoodsIdsByConflict.
				if(null != tarEffectdate && null != tarInvaliddate && (!effectdate.after(tarInvaliddate) && !invaliddate.before(tarEffectdate)) && sharedOrgIds.size() > 0) {
					// 协议存在重复性
					if(null != protocolId_GoodsIdMap.get(id)) {
						removeGoodsIds.addAll(protocolId_GoodsIdMap.get(id));
					}
				}
			}
		}
		return removeGoodsIds;	
	}
	
	/**
	 * Returns the org ids found in both sets. For src {1,2,3} and tar {2,4}
	 * the result is {2}. When tar is empty, the src set itself is returned, so callers must only
	 * read it.
	 */
	private Set<Long> getSharedOrgIds(Set<Long> srcOrgs, Set<Long> tarOrgs){
		// Callers only test whether the result is empty.
		Set<Long> sharedOrgIds = new HashSet<Long>(1024);
		if(tarOrgs.size() == 0) {
			return srcOrgs;
		}
		for(Long id : srcOrgs ) {
			if(tarOrgs.contains(id)) {
				sharedOrgIds.add(id);
			}
		}
		return sharedOrgIds;
	}

	/**
	 * The protocol F7 lists protocols with confirmstatus and billstatus "C" and protocolstatus A
	 * or B, for the bill's org and, when one is set, the bill's supplier as partyb.
	 */
	private void setProtocolFilter(ListShowParameter showParameter) {
		QFilter qFilter = new QFilter("confirmstatus","=", "C");
		qFilter.and(new QFilter("billstatus","=","C"));
		QFilter cfmStatusQFilter = new QFilter("protocolstatus", "=", "A");
		cfmStatusQFilter.or(new QFilter("protocolstatus", "=", "B"));
		qFilter.and(new QFilter("billstatus", "=", "C"));
		qFilter.and(cfmStatusQFilter);
		
		if(null != this.getModel().getValue(SUPPLIER)){
			DynamicObject supplier = (DynamicObject) this.getModel().getValue(SUPPLIER);
			qFilter.and(new QFilter("partyb","=", supplier.getLong("id")));
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		qFilter.and(new QFilter("org","=", org.getLong("id")));
		Set<Long> protocolIDS = new HashSet<Long>(1024);
		DynamicObjectCollection protocolCols = QueryServiceHelper.query("pmm_protocol", "id", qFilter.toArray());
		for (DynamicObject info : protocolCols) {
			protocolIDS.add(info.getLong("id"));
		}
		
		//过滤存在非终态的商品需求单协议
		qFilter = new QFilter("protocolid", "in", protocolIDS);
		QFilter entReqcfmStatusQFilter = new QFilter("cfmstatus", "=", "E");
		entReqcfmStatusQFilter.or(new QFilter("cfmstatus", "=", "A"));
		qFilter.and(entReqcfmStatusQFilter);
		DynamicObjectCollection prodrequestCols = QueryServiceHelper.query("pmm_prodaudit", "protocolid", qFilter.toArray());
		for (DynamicObject info : prodrequestCols) {
			protocolIDS.remove(info.getLong("protocolid"));
		}
		// setFilter replaces the list filter with the remaining protocol ids.
		showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",  protocolIDS));
	}
	
	/**
	 * 引入的数据，行中有物料id值，需要重设商品中的值
	 * @param e
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel model = this.getModel();
		DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue(ENTRY_ENTITY);
		List<Object> dataList = (List<Object>) e.getSourceData().get(ENTRY_ENTITY);
		for (DynamicObject row : billentrys) {			
			// A row's seq is 1-based, so seq - 1 gives its row index: seq 1 is index 0.
			int seq = row.getInt("seq")-1;
			for(Object obj : dataList) {
				Map<String,Object> entry = (Map<String,Object>) obj;
				// A source row with the same id and no goods clears the goods both in the model
				// and on the row entity.
				if(row.getString("id").equals(entry.get("id")) && entry.get(GOODS) == null) {
					model.setValue(GOODS, null, seq);
					row.set(GOODS, null);
				}	
			}	
			// The imported tax price is kept first because doProdChange overwrites it from the
			// product or the pool. It is then restored and the price recalculated from it, while
			// rows left without goods are skipped.
			BigDecimal taxprice = row.getBigDecimal(PROD_TAXPRICE);			
			// 先取商品设置值
			doProdChange(seq, model, GOODS);
			if(null == row.getDynamicObject(GOODS)) {
				continue;
			}
			// 商品值存在，单价=含税售价(协议中值)/（1+税率）
			model.setValue(PROD_TAXPRICE, taxprice, seq);
			// 税率、含税售价 变化影响 单价值
			calTaxprice(model, seq, PROD_TAXPRICE);
		}

	}
	
	@Override
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		// For the goods field, matches the search key to the search value on the field's entity
		// and adds only the first id found. With no match, the result list stays as it is.
		super.queryImportBasedata(e);
		Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
		for(Map.Entry<BasedataItem, List<Object>> map : searchResult.entrySet()){
			if(GOODS.equals(map.getKey().getFieldKey())){
				String searchKey = map.getKey().getSearchKey();
				String searchValue = map.getKey().getSearchValue();
				QFilter qFilter = new QFilter(searchKey, "=", searchValue);
				DynamicObjectCollection prods = QueryServiceHelper.query(map.getKey().getEntityNumber(), "id", qFilter.toArray());
				if(prods.size() > 0){
					map.getValue().add(prods.get(0).getLong("id"));
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Checks an imported bill against the ent_prodrequest with the same billno; when no such
		// record exists, the import is cancelled.
		super.beforeImportData(e);
		Map<String, Object> supplierCOl = (Map<String, Object>) e.getSourceData().get(SUPPLIER);
		Map<String, Object> protocolidCol = (Map<String, Object>) e.getSourceData().get("protocolid");
		Object supNumber = supplierCOl.get("number");
		Object proBillno = protocolidCol.get("billno");
		Object billno = e.getSourceData().get("billno");
		QFilter prodFilter = new QFilter("billno", "=", billno);
		DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "bizpartner,curr,supplier.number,protocolid.billno,protocolid.effectdate,protocolid.invaliddate", prodFilter.toArray());
		if(prodRequests.size() == 0) {
			String msg = ResManager.loadKDString("引入失败：该数据不存在。","PmmProdAuditEdit_5", "scm-pmm-formplugin", new Object[0]);
			e.setCancel(true);
			e.setCancelMessage(String.format(msg));
			e.setFireAfterImportData(false);
			return;
		}
		
		// Only the first matching record is compared.
		String srcNumber = prodRequests.get(0).getString("supplier.number");
		String srcBillno = prodRequests.get(0).getString("protocolid.billno");
		Date proEffectDate = prodRequests.get(0).getDate("protocolid.effectdate");
		Date proInvalidDate = prodRequests.get(0).getDate("protocolid.invaliddate");
		
		//商家校验
		if(null != supNumber && supNumber.equals(srcNumber)){ 
			// 协议是否同一个
			if(null != proBillno && proBillno.equals(srcBillno)){
				// 协议生效日期 商品价格生效日期 商品价格失效日期关系维护
				List<Object> entryCOl = (List<Object>) e.getSourceData().get(ENTRY_ENTITY);
				// Supplier number and protocol billno must equal those of the found record. Each
				// entry row's dates, parsed as yyyy-MM-dd, must then lie within the protocol's
				// dates and be in order. The first failing row cancels the import with a message
				// at index i, for example when a price effective date falls before the protocol's
				// effective date.
				for(int i=0;i<entryCOl.size();i++){
					Map<String, Object> row = (Map<String, Object>) entryCOl.get(i);
					String priceEffectDateStr = (String)row.get(PRICEEFFECTDATE);
					String priceInvalidDateStr = (String)row.get(PRICEINVALIDDATE);
					if(null != priceEffectDateStr){
						Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
						if(priceEffectDate.before(proEffectDate)){
							String msg = ResManager.loadKDString("价格生效日期不能早于协议生效日期。","PmmProdAuditEdit_8", "scm-ent-formplugin", new Object[0]);
							e.setCancel(true);
				            e.addCancelMessage(0, i, msg);
							e.setFireAfterImportData(false);
							return;
						}
					}
					if(null != priceInvalidDateStr){
						Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
						if(priceInvalidDate.after(proInvalidDate)){
							String msg = ResManager.loadKDString("价格失效日期不能晚于协议失效日期。","PmmProdAuditEdit_9", "scm-ent-formplugin", new Object[0]);
							e.setCancel(true);
							e.addCancelMessage(0, i, msg);
							e.setFireAfterImportData(false);
							return;
						}
					}
					if(null != priceEffectDateStr && null != priceInvalidDateStr){
						Date priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
						Date priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
						if(priceEffectDate.after(priceInvalidDate)){
							String msg = ResManager.loadKDString("价格生效日期不能晚于价格失效日期。","PmmProdAuditEdit_10", "scm-ent-formplugin", new Object[0]);
							e.setCancel(true);
							e.addCancelMessage(0, i, msg);
							e.setFireAfterImportData(false);
							return;
						}
					}
				}
			} else {
				String msg = ResManager.loadKDString("引入失败：引入协议编码与当前单据协议编码不一致。","PmmProdAuditEdit_7", "scm-pmm-formplugin", new Object[0]);
				e.setCancel(true);
				e.setCancelMessage(String.format(msg));
				e.setFireAfterImportData(false);
				return;
			}
		} else {
			String msg = ResManager.loadKDString("引入失败：引入商家编码与当前单据商家编码不一致。","PmmProdAuditEdit_6", "scm-pmm-formplugin", new Object[0]);
			e.setCancel(true);
			e.setCancelMessage(String.format(msg));	
			e.setFireAfterImportData(false);
			return;
		}
	}

	@Override
	public void handleData(BasedataFuzzySearchEvent event) {
		List<Object> queryData = event.getQueryData();
		MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
	}
}
