// Small replacement for kd.scm.common: the amount calculations of every row of an entry.
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public interface ICal {
	void calEntryPriceByTaxPrice(IDataModel model, String entryKey);

	void calEntryDiscountAmount(IDataModel model, String entryKey);

	void calEntryTaxAmount(IDataModel model, String entryKey);

	void calEntryTax(IDataModel model, String entryKey);

	void calEntryAmount(IDataModel model, String entryKey);
}
