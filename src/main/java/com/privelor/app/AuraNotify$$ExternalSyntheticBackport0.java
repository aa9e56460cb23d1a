/*
 * Declares an empty final class with no members or behaviour.
 */
package com.privelor.app;

public final class AuraNotify$$ExternalSyntheticBackport0 {
}
