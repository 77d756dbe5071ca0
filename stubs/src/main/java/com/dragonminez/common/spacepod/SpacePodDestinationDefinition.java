// Stand-in for DragonMineZ's space pod destination.
package com.dragonminez.common.spacepod;

/** Where a space pod lands in a dimension; a coordinate left out of the file is null. */
public record SpacePodDestinationDefinition(String dimension, Integer x, Integer y, Integer z) {
}
