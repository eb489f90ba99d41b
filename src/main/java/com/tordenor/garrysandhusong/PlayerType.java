package com.tordenor.garrysandhusong;

/**
 * How tracks are played; streaming is the only kind.
 */
public enum PlayerType {
    STREAM
}
