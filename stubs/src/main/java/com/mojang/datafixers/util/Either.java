// Stand-in for DataFixerUpper's Either: one value of one of two types.
package com.mojang.datafixers.util;

import java.util.Optional;

/**
 * Unlike DataFixerUpper's Either, this offers no map, ifLeft or similar methods.
 */
public final class Either<L, R> {
    private final L leftValue;
    private final R rightValue;

    private Either(L leftValue, R rightValue) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value);
    }

    public Optional<L> left() {
        return Optional.ofNullable(leftValue);
    }

    public Optional<R> right() {
        return Optional.ofNullable(rightValue);
    }
}
