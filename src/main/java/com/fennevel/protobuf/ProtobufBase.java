/*
 * Declares an empty abstract base class with no members.
 */
package com.fennevel.protobuf;

public abstract class ProtobufBase {
}
