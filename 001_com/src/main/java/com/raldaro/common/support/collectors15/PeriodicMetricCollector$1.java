/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.raldaro.common.support.collectors15;

class PeriodicMetricCollector$1 {
}
