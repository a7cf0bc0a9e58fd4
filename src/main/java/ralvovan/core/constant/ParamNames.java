package ralvovan.core.constant;

/**
 * Marker interface for parameter names, implemented beside CoreTypes. No member is read by the
 * code, so it declares none.
 */
public interface ParamNames {
}
