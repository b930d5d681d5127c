#!/bin/sh
echo "demo agent"
