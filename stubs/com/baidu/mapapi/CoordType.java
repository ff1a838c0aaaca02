// Stand-in for the Baidu map SDK's CoordType, written for this project from its callers (not rebuilt: a plain stand-in).
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
