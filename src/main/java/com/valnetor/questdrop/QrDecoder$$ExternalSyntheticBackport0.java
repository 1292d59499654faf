/*
 * Declares an empty public class with no members.
 */
package com.valnetor.questdrop;

public final class QrDecoder$$ExternalSyntheticBackport0 {}
