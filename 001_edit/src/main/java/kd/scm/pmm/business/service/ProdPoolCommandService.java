package kd.scm.pmm.business.service;

import java.util.List;

/**
 * 商品池上下架状态变更
 */
public interface ProdPoolCommandService {
	/**
	 * 商品审核确认后：上架(业务类型1)写入未上架的商品池，下架(业务类型2)置为已下架
	 */
	void prodAuditCfm(List<Long> auditIds);
}
