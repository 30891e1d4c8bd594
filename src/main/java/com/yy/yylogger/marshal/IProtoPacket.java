/*
 * Marker type with no members; Marshallable implements it.
 */
package com.yy.yylogger.marshal;

public interface IProtoPacket {

}
