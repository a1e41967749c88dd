package com.welnomex.mapper;

/**
 * Maps requests for a secondary data collector.
 */
public interface RequestMapper {
}
