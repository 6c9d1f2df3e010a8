// Stand-in for the kd.bos platform: the base of validators; each error drops its bill from the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		if (dataEntity != null) {
			errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
		}
	}

	public Map<ExtendedDataEntity, List<String>> getErrors() {
		return errors;
	}
}
