/*
 * Unchecked exception carrying a numeric result code and an error text; the superclass message is
 * left unset, so read getErrorMsg rather than getMessage.
 */
package com.lenovo.leos.cloud.sync.row.combine.exception;

public class ValidateErrorException extends RuntimeException {
    
    private static final long serialVersionUID = -1816073676349552292L;
    private int result;
    private String errorMsg;
    
    public ValidateErrorException(int result,String errorMsg) {
        super();
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public int getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
    
    
}
