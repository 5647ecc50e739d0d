/*
 * Wraps one billing-helper call so doAsynchOp can run it at once or after a wait.
 */
package com.talmezo.common.billing;

public interface IAsynchronousOperation
{
	void doOperation();
}
