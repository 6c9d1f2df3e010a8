// Stand-in for the kd.bos platform: an open form as its plugins see and drive it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	<T extends Control> T getControl(String key);

	IPageCache getPageCache();

	FormShowParameter getFormShowParameter();

	IFormView getParentView();

	String getPageId();

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enabled, String... keys);

	void setEnable(Boolean enabled, int rowIndex, String... keys);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showMessage(String message, String content, MessageTypes type);

	void showConfirm(String message, MessageBoxOptions options);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	void showForm(FormShowParameter parameter);

	void openUrl(String url);

	OperationResult invokeOperation(String operateKey);

	void updateView();

	void updateView(String key);

	void updateControlMetadata(String key, Map<String, Object> properties);
}
