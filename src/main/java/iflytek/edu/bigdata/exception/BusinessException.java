/*
 * Unchecked exception for business errors, built from either a message or a wrapped cause.
 */
package iflytek.edu.bigdata.exception;

/**
 * 业务异常
 *
 */
public class BusinessException extends RuntimeException{

    private static final long serialVersionUID = -4629228321556997314L;

    public BusinessException(Throwable throwable) {
        super(throwable);
    }

    public BusinessException(String errMsg) {
        super(errMsg);
    }

}
