package com.raldaro.common.test.findbugs;

/*synthetic*/ class ConfigurableObligationPolicy$1 {
}
