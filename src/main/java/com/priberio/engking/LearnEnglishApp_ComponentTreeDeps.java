/*
 * An empty final class with no members or behavior of its own.
 */
package com.priberio.engking;

public final class LearnEnglishApp_ComponentTreeDeps {
}
