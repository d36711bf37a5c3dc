package mellevex.types.number;

import mellevex.types.IMType;

/** a numeric field, shown as it is stored */
public class IMTypeNumber extends IMType {
}
