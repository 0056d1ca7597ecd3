package com.selrotix.tr;

import com.selrotix.model.exceptions.ApiTasksMobileViewException;

/**
 * Callers report task view errors by severity through one of these two methods.
 */
public interface ITaskViewModelErrors {
	/**
	 * Gdy appka moze dalej działać
	 */	
	void handleSoftError(ApiTasksMobileViewException ex);
	/**
	 * Gdy appka musi się zamknąć
	 */
	void handleHardError(ApiTasksMobileViewException ex);
}
