package config

interface Scheduler

interface Options
