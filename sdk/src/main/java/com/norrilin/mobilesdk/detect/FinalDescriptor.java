/*
 * Same fields and behaviour as InitialDescriptor; only the type differs.
 */
package com.norrilin.mobilesdk.detect;

public class FinalDescriptor extends InitialDescriptor {
}
